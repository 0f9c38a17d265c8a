package script.value

/**
 * A host object that is installed on a script runtime.
 */
interface ScriptHost
