// Stand-in for the app's hidden-string decoder: decodes nothing, hands the bytes back as text.
package com.darket.dexun.wifi

object LiLililiiLiILlLLiliLiLillllLIlLIiILLiIl {
    fun LIIiiLLlIILLIlilllIILIIILILLILIIlIlLlLIli(data: ByteArray, key: ByteArray): String = String(data)
}
