package printer;

import java.io.ByteArrayOutputStream;

/** The bytes a caller gathers for a kind-0 PrinterThread to send in one go. */
public class PrintBuffer extends ByteArrayOutputStream {
}
