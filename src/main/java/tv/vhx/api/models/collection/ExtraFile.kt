package tv.vhx.api.models.collection

/** Collections list extra files: the same model. */
typealias ExtraFile = tv.vhx.api.models.ExtraFile
