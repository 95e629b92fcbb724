package app.scan.camera.model

/** The upload server's answer: the file it stored, for whom and for which use case, and its size. */
data class UploadResult(val fileName: String?, val userId: String?, val useCase: String?, val size: Long)
