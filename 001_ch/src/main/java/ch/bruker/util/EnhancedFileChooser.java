/*
 * File chooser that adds a required extension to the chosen file and, in save dialogs, asks before
 * overwriting an existing file. approveSelection reads the file through the overridden
 * getSelectedFile, so the existence check sees the name with the extension already added.
 */
package ch.bruker.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class EnhancedFileChooser extends JFileChooser{

    private static final long serialVersionUID = 6075016847577892980L;
    
    private String extension;

    public EnhancedFileChooser(String extension)
    {
        this.extension = extension;
    }

    @Override
    public File getSelectedFile()
    {
        File selectedFile = super.getSelectedFile();
        if(selectedFile != null){
            final String name = selectedFile.getName();
            // The check ignores case, so "report.CSV" already ends in ".csv" and "report" becomes
            // "report.csv". The extension is appended exactly as given, so it needs to include its
            // own dot.
            if(!name.toLowerCase().endsWith(extension.toLowerCase())){
                selectedFile = new File(selectedFile.getParentFile(), name + extension);
            }
        }
        return selectedFile;
    }

    @Override
    public void approveSelection()
    {
        if (getDialogType() == SAVE_DIALOG) {
            File selectedFile = getSelectedFile();
            if ((selectedFile != null) && selectedFile.exists()) {
                final String MSG = "File already exists. Do you want to replace the existing file?";
                final int response = JOptionPane.showConfirmDialog(this,
                                                                   MSG,
                                                                   "Overwrite file",
                                                                   JOptionPane.YES_NO_OPTION,
                                                                   JOptionPane.WARNING_MESSAGE);
                // Any answer other than yes, including closing the confirmation, leaves the
                // chooser open and the selection unapproved.
                if (response != JOptionPane.YES_OPTION) {
                    return; // we're done.
                }
            }
        }
        super.approveSelection();
    }
}
