package viewstate

/** State kept on a view under its state tag. */
interface ViewTag
