package installer;

import base.IConsoleOutput;
import base.InstallObject;

import java.io.Console;

/**
 * Console front end for silent mode. It needs a terminal, because every output goes through
 * System.console().
 */
public class MainInstall implements IConsoleOutput
{
    private Console console;
    
    public MainInstall()
    {
        console = System.console();
        DisplayOutput("Silent Mode initiated");
    }
    
    public void DisplayOutput(String value)
    {
        // Each message begins on a new line, so the text carries no trailing newline.
        console.printf("%n%s", value);
 
    }
    
    public void ShowError(String value, boolean fatal)
    {
        // This waits for ENTER even on a non-fatal error, so an unattended silent run stops here.
        console.readLine("%s", "An Error Occured\n" + value + "\nPress <ENTER> key to continue");
        
        if (fatal)
            System.exit(0);
    }
    
    public void Process()
    {
        try
        {
            DisplayOutput("Installing " + Main.ProductName
                    + " - Version " + Main.version);
            
            try
            {
                InstallObject.CheckJava();
            }
            catch (Exception exc)
            {
                ShowError(exc.getMessage(), true);
            }
            
            DisplayOutput("For Browser Integration the Following is required to be pre-installed:" 
                    + "\n" 
                    + "libgnome2-0" + "\n"
                    + "Please ensure that these Prereqs are installed first before continuing");
            
            DisplayOutput("Press <ENTER> to continue");
            // Pauses for ENTER before any files are copied, so the prerequisites can be installed
            // first.
            console.readLine();
            
        }
        catch (Exception exc)
        {
            ShowError(exc.getMessage(), true);
            return;
        }
        
        try
        {
            Main.InstallFiles(this);
        }
        catch (Exception exc)
        {
            ShowError(InstallObject.StackTrace2String("There was an error Installing", exc), true);
        }
        
        // After a fatal install error ShowError has already exited, so this line runs only on
        // success.
        console.readLine(Main.GetCompleteStatus() + "\nPress <ENTER> key to continue");
    }
}
