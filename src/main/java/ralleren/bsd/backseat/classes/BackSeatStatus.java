/*
 * Holds the status text that pimStatusUpdate sends; null until something sets it.
 */
package ralleren.bsd.backseat.classes;

public class BackSeatStatus {

    public static String statusMsg;
}
