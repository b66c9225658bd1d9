/*
 * Entry point and shared install routine. main uses the first argument to pick between the Swing
 * wizard in MainScreen and the console flow in MainInstall, and starts either on the event
 * dispatch thread. Both front ends pass themselves to InstallFiles as the IConsoleOutput, so
 * progress text and errors go to whichever is active. InstallFiles creates directories, copies
 * font, shared, Java and product files, adds users to system groups, writes a start script and
 * desktop shortcuts, then sets permissions. GetCompleteStatus builds the closing message from the
 * static browserInstallError flag, which the wizard sets when browser setup fails.
 */
package installer;

import base.IConsoleOutput;
import base.InstallObject;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.UIManager;

public class Main
{
    public static String ProductName = "GalreNo";
    /**
     * Built from ProductName, which must stay declared above it: static fields initialize in text
     * order, so moving ProductName below would put null into this path.
     */
    public static String InstallDir = "/usr/local/UnibaseSolutions" + InstallObject.sep +ProductName;
    public static String SharedDir = "/usr/local/UnibaseSolutions/Shared";
    /**
     * Set by MainScreen when browser setup fails and read by GetCompleteStatus to change the final
     * message.
     */
    public static boolean browserInstallError = false;
    public final static String version = "04.00.04";
    
    public static void main(String args[]) 
    {
        boolean silent = false;
        try
        {
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which is caught
            // below, so silent stays false; any first argument other than -silent, in any letter
            // case, also gives the GUI.
            if (args[0].equalsIgnoreCase("-silent"))
                silent = true;
        }
        catch (Exception exc)
        {
            //If no commandlineparams are passed in, then exception is thrown
        }
               
        // Copied into a final local so the anonymous Runnable can read it.
        final boolean fsilent = silent;
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        EventQueue.invokeLater(new Runnable() 
        {
            public void run() 
            {
                try
                {
                    // The console flow skips the system look and feel; if setting it fails, the
                    // error is ignored and the default look stays.
                    if (!fsilent)
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                catch (Exception exc)
                {
                }
                
                if (!fsilent)
                {
                    MainScreen screen = new MainScreen();
                    screen.setVisible(true);
                }
                else
                {
                    MainInstall main = new MainInstall();
                    // Process runs the whole console install on the event dispatch thread and
                    // holds that thread until Enter is pressed at the end.
                    main.Process();
                }
                             
            }
        });
    }
    
    public static void InstallFiles(IConsoleOutput console) throws Exception
    {
        // Creates the install and shared directories before any copy step writes into them.
        File dir = new File(InstallDir);
        if (!dir.exists())
            dir.mkdirs();
        
        File sharedDir = new File(SharedDir);
        if (!sharedDir.exists())
            sharedDir.mkdirs();
        
        InstallObject baseObject = new InstallObject();
        baseObject.description = "Installation Directory";
        baseObject.installPath = InstallDir;
        File dirPath = baseObject.CheckInstallPath();
        // Opens the install directory to mode 755 at once; the same chmod runs again at the end,
        // after the product files are in place.
        InstallObject.RunProcess("chmod -R 755 " + dirPath.getAbsolutePath());
        
        InstallObject fontObject = new InstallObject();
        fontObject.description = "Font Files";
        fontObject.installPath = "/usr/share/fonts";
        // On macOS the fonts go to /Library/Fonts instead of /usr/share/fonts.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
            fontObject.installPath = "/Library/Fonts";
        
        fontObject.jarPath = "install_files/fonts/";
        fontObject.installFiles = new ArrayList<String>();
        Collections.addAll(fontObject.installFiles,
                "Vera.ttf",
                "VeraBd.ttf",
                "VeraBI.ttf",
                "VeraIt.ttf",
                "VeraMoBd.ttf",
                "VeraMoBI.ttf",
                "VeraMoIt.ttf",
                "VeraMono.ttf",
                "VeraSe.ttf",
                "VeraSeBd.ttf");
        
        dirPath = fontObject.CheckInstallPath();
        fontObject.InstallFiles(console);
           
        //Make sure that resources dir in Shared dir exists
        File resources = new File(sharedDir.getPath() + InstallObject.sep + "resources");
        // mkdir is enough here because sharedDir was already created above.
        if (!resources.exists())
            resources.mkdir();
        
        //Copy over the shared files to Shared dir
        ArrayList<InstallObject> sharedFiles = InstallObject.GetSharedObjects(resources.getPath());
        // Any exception from a shared object aborts the rest of InstallFiles and goes to the
        // caller's error handling.
        for (InstallObject i : sharedFiles)
        {
            i.InstallFiles(console);
        }
           
        
        //Setup the Java Embed files to go to the Java Home Dir
        InstallObject embedObject = new InstallObject();
        embedObject.description = "Java Embed Files to " + InstallObject.JAVA_HOME;
        embedObject.jarPath = "install_files/java/";
        embedObject.installPath = InstallObject.JAVA_HOME + InstallObject.sep;
        // The file list stays empty, and any failure of its InstallFiles is ignored so the install
        // carries on.
        embedObject.installFiles = new ArrayList<String>();        
                
        // Groups that SetupPollDisplay adds each user to; on macOS only uucp and lock are used.
        ArrayList<String> groupList = new ArrayList<String>();
        groupList.add("uucp");
        groupList.add("lock");
       
        if (!System.getProperty("os.name").toLowerCase().startsWith("mac"))
        {
            groupList.add("dialout");
            groupList.add("tty");
        }
        
        dirPath = embedObject.CheckInstallPath();
        try
        {
            embedObject.InstallFiles(console);
        }
        catch (Exception exc)
        {
         
        }
        
        InstallObject productObject = new InstallObject();
        productObject.description = ProductName + " Files";
        productObject.jarPath = "install_files/";
        productObject.installPath = dir.getPath() + InstallObject.sep;
        productObject.installFiles = new ArrayList<String>();
        Collections.addAll(productObject.installFiles, "GalreNo.jar", "logo.png");
        dirPath = productObject.CheckInstallPath();
        productObject.InstallFiles(console);
        
        console.DisplayOutput("Setting up Poll Display...");
        // A failure for one user is shown as non-fatal, and the loop moves on to the next user.
        String userPaths[] = InstallObject.GetUserNames();
        for (int i=0; i<userPaths.length; i++)
        {
            try
            {
                SetupPollDisplay(groupList, userPaths[i]);
            }
            catch (Exception exc)
            {
                console.ShowError("Unable to setup Poll Display for user " + userPaths[i] + "\n" + exc.getMessage(), false);
            }
        }
        
        //Create Start Script & DesktopShortcut
        try
        {
            console.DisplayOutput("Creating shortcuts...");
            //Create an images directory in the Unibase Solutions Directory
            File images = new File("/usr/local/UnibaseSolutions/images");
            if (!images.exists() || !images.isDirectory())
                images.mkdirs();
            
            // The start script runs the product jar from the install directory with the Java path
            // from InstallObject; its path becomes the shortcut's command.
            String exec = InstallObject.CreateStartScript(InstallObject.GetJavaPath(), dir.getAbsolutePath() + InstallObject.sep,
                    "GalreNo.jar").getAbsolutePath();
            String iconPath = InstallDir + InstallObject.sep + "logo.png";
                        
            String appPath = dir.getAbsolutePath();
            // One shortcut goes to the running user's home, then one to /home plus the separator
            // and name for each user, e.g. ann gives /home/ann; any failure skips the remaining
            // shortcuts and is shown as non-fatal.
            InstallObject.CreateDesktopShortcut("", exec, iconPath, ProductName, appPath, System.getProperty("user.home"));
            for (int i=0; i<userPaths.length; i++)
            {
                InstallObject.CreateDesktopShortcut("", exec, iconPath, ProductName, appPath, "/home" + InstallObject.sep + userPaths[i]);
            }
        }
        catch (Exception exc)
        {
            console.ShowError(InstallObject.StackTrace2String("Unable to Create Shortcut", exc), false);
        }
        
        console.DisplayOutput("Setting permissions...");
        // Runs last so the files written by all steps above also get mode 755.
        InstallObject.RunProcess("chmod -R 755 " + dir.getAbsolutePath());
    }
    
    /**
     * Runs usermod -aG once per group, which appends the group and keeps the user's existing
     * groups; a failure for one group is ignored and the next group is tried.
     */
    public static void SetupPollDisplay(ArrayList<String> groups, String user) throws Exception
    {
        //Now Add to group(s)
        for (String group : groups)
        {
            try
            {
                String cmd = "usermod -aG " + group + " " + user;
                InstallObject.RunProcess(cmd);
                
            }
            catch (Exception exc)
            {

            }
        }
    }
    
    public static String GetCompleteStatus()
    {
        String message = "Installation of " + ProductName + " completed";
        if (browserInstallError)
            message += ". \nBut there were Errors Installing Mozilla, Please install Mozilla Manually";
        else
            message += " Successfully !";
        
        // Example: with browserInstallError false and os.arch amd64, the result is the success
        // line followed by the bold 32-bit warning.
        String osArch = System.getProperty("os.arch");
        // Any architecture string other than a 32-bit x86 name (x86, i386 to i686) gets the warning.
        if (!osArch.equals("x86") && !osArch.matches("i[3-6]86"))
            message += "\n<b>Since this is a 64-bit environment, Please ensure that you change the shortcut to run the 32-bit environment\nAs " + ProductName + " due to native library restrictions only runs in a 32-bit environment profile</b>";
        
        return message;
    }
}
