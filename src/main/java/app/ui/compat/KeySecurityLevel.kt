package app.ui.compat

/** Where a keystore key lives; KeyLevelMappings maps the ordinals to the diagnostics texts. */
enum class KeySecurityLevel { STRONGBOX, TEE, SOFTWARE }
