// Stand-in for the NPAW analytics SDK's log settings (obfuscated names kept): keeps the level.
package pc

class e_2 {
    enum class b_2 { VERBOSE, DEBUG, NOTICE, WARNING, ERROR, SILENT }

    companion object a {
        var level: b_2 = b_2.ERROR

        /** Sets the SDK log level. */
        fun k(level: b_2) {
            this.level = level
        }
    }
}
