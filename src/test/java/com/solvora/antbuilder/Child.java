package com.solvora.antbuilder;

import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.JButton;

/**
 * Started in a child JVM by Fixture.child: builds Main's window, gives it a known geometry, then
 * presses the button named by args[0], or closes the window for "close", so that the program's
 * System.exit ends this JVM only.
 */
class Child {
    public static void main(String[] args) throws Exception {
        Main main = Fixture.start();
        Fixture.edt(() -> {
            Dimension screen = main.getToolkit().getScreenSize();
            // The window is set a quarter of the screen in and half its size. ExitTest expects
            // this rectangle back after Cancel.
            main.setBounds(screen.width / 4, screen.height / 4, screen.width / 2, screen.height / 2);
            // "close" takes the path of the title bar's close button, not a button of Main's.
            if (args[0].equals("close"))
                main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
            else
                ((JButton) Fixture.widget(main, args[0])).doClick();
        });
    }
}
