// Stand-in for the NPAW analytics SDK's options (obfuscated name kept): the SDK cannot be had, so
// the options are a map of what the app set, read back by whoever runs it.
package gd

class a_2 {
    val values = LinkedHashMap<String, Any?>()

    /** Sets the account code. */
    fun Q1(accountCode: String) {
        values["accountCode"] = accountCode
    }

    fun set(name: String, value: Any?) {
        values[name] = value
    }
}
