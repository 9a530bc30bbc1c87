package app.print;

/**
 * Names the callback type PdfCallbackAdapter holds; its calls are com.core.task.PdfExportCallback's.
 */
public class PdfExporter {
    public interface TaskCallback {
    }
}
