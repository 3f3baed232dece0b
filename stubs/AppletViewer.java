// Applet viewer stand-in: does the host's part for IPv6Indicator and no more. It creates the
// applet, puts it in a window, calls init() and start(), shows it, and ends when the window closes.
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import hu.jaldario.ipv6.IPv6Indicator;

public class AppletViewer {

    public static void main(final String[] args) {

        final IPv6Indicator applet = new IPv6Indicator();
        final Frame frame = new Frame("IPv6 indicator");
        frame.add(applet);
        frame.setSize(400, 300);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
