package viewdata

/** Data kept on a view under its data tag. */
interface ViewDataTag
