/*
 * Receives progress text and error messages from installer steps for display.
 */
package base;

public interface IConsoleOutput {
    void DisplayOutput(String output);
    
    void ShowError(String message, boolean critical);
}
