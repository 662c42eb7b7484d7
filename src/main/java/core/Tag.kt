package core

/**
 * The Log tag of an object: the simple name of its class.
 */
fun Any.tag(): String = javaClass.simpleName
