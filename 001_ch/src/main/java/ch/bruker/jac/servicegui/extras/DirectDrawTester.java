/*
 * Opens a Swing frame with a single "Test" button, then registers that frame as the parent
 * component of HeadlessInfoWindow. Pressing the button shows the info window and sets its progress
 * to 0, 10, …, 90 every half second before disposing it. The loop runs inside the action handler,
 * on the event-dispatch thread, so the frame handles no other events for about five seconds.
 */
package ch.bruker.jac.servicegui.extras;

import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

public class DirectDrawTester {

    public static void main(String[] args) {
        DirectDrawTester.renderingProblemDemo();
    }

    private static void renderingProblemDemo() {
        JFrame jFrame = new JFrame();
        jFrame.setBounds(2000, 200, 1024, 1024);
        jFrame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE);
        JButton jButton = new JButton( "Test");
        jFrame.getContentPane().add(jButton);
        
        jButton.addActionListener( new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent e) {
                HeadlessInfoWindow.showHeadlessInfoWindow( "Test", "If you can read this, the test passed...", true);
                for (int i = 0; i < 10; i++) {
                    Utils.sleep( 500);
                    HeadlessInfoWindow.setProgress( i*10);
                }
                HeadlessInfoWindow.disposeHeadlessInfoWindow();
                
            }
        });

        jFrame.pack();
        jFrame.setVisible(true);

        // The parent is registered after the frame is shown, and the button can only be pressed
        // after that, so the info window always finds its parent set.
        HeadlessInfoWindow.setParentComponent(jFrame);

    }


}
