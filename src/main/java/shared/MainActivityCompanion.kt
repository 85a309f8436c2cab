package shared

/**
 * MainActivity's companion object; it holds no members of its own.
 */
class MainActivityCompanion
