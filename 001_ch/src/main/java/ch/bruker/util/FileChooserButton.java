/*
 * Button with a folder icon that opens a file chooser at the path typed in a text component and
 * writes the chosen path back into it. The chooser is created once and kept, so its settings
 * persist between clicks and can be changed through getFileChooser.
 */
package ch.bruker.util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class FileChooserButton extends JButton {

    private static final long serialVersionUID = 7506285284416813345L;

    private final JFileChooser fileChooser = new JFileChooser();
    
    public FileChooserButton(final JTextComponent textComp)
    {
        super(UIManager.getIcon("FileView.directoryIcon"));
        
        // Negative top and bottom insets reduce the button's height around the icon.
        setMargin(new Insets(-3, 3, -1, 3));

        fileChooser.setDialogTitle("Select path");
        
        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                // The start directory is taken from the text at every click, so edits to the field
                // take effect on the next open.
                fileChooser.setCurrentDirectory(new File(textComp.getText()));
                int returnValue = fileChooser.showDialog(FileChooserButton.this.getParent(), "Select");
                // Cancelling or closing the dialog leaves the text unchanged.
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    final File file = fileChooser.getSelectedFile();
                    textComp.setText(file.getPath());
                }
            }
        });        
    }
    
    public JFileChooser getFileChooser() {
        return fileChooser;
    }
}
