package ralleren.bsd.backseat.common;

import java.net.InetAddress;

public class AppConstants {

    public static InetAddress ITC_DIM_ADDRESS; // Address of the front seat (DIM), known after its IP message
}
