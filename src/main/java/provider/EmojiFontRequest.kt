package provider

/** A request for the emoji font: provider authority and package, the query and its certificates. */
class EmojiFontRequest(
    val authority: String,
    val providerPackage: String,
    val query: String,
    val certificates: List<List<ByteArray?>>,
)
