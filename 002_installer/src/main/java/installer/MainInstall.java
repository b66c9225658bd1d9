/*
 * Runs the console install used in silent mode. Process checks Java, prints the prerequisites,
 * waits for Enter, then passes itself to Main.InstallFiles as the IConsoleOutput. Output and
 * prompts go through the terminal console when there is one, and otherwise through the standard
 * streams.
 */
package installer;

import base.IConsoleOutput;
import base.InstallObject;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;

/**
 * Console front end for silent mode. Output goes through System.console(), or through the
 * standard streams where there is no terminal (piped or redirected).
 */
public class MainInstall implements IConsoleOutput
{
    private Console console;
    private BufferedReader input;
    
    public MainInstall()
    {
        console = System.console();
        if (console == null)
            input = new BufferedReader(new InputStreamReader(System.in));
        DisplayOutput("Silent Mode initiated");
    }
    
    public void DisplayOutput(String value)
    {
        if (console != null)
            console.printf("%n%s", value);
        else
        {
            System.out.printf("%n%s", value);
            System.out.flush();
        }
 
    }
    
    private String readLine(String prompt)
    {
        if (console != null)
            return console.readLine("%s", prompt);
        System.out.print(prompt);
        System.out.flush();
        try
        {
            return input.readLine();
        }
        catch (Exception exc)
        {
            return null;
        }
    }
    
    public void ShowError(String value, boolean fatal)
    {
        // Waits for Enter so the message is seen before any exit.
        readLine("An Error Occured\n" + value + "\nPress <ENTER> key to continue");
        
        // a fatal error ends the install with a failure status for the calling script
        if (fatal)
            System.exit(1);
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
                // A CheckJava failure ends the install with exit status 1.
                ShowError(exc.getMessage(), true);
            }
            
            DisplayOutput("For Browser Integration the Following is required to be pre-installed:" 
                    + "\n" 
                    + "libgnome2-0" + "\n"
                    + "Please ensure that these Prereqs are installed first before continuing");
            
            DisplayOutput("Press <ENTER> to continue");
            // Waits for Enter so the prerequisites can be installed before any files are copied.
            readLine("");
            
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
        
        // Keeps the final status on screen until Enter is pressed.
        readLine(Main.GetCompleteStatus() + "\nPress <ENTER> key to continue");
    }
}
