package galreno.interfaces;

/**
 * Contract for a terminal emulation backend; every operation may throw, so callers must handle
 * failures from each call.
 */
public interface IEmulationService
{
    // Send Data
    public void sendData(String data) throws Exception;

    // Waits for received data
    public void waitData() throws Exception;
    
    // Get Data
    public String getData() throws Exception;
    
    // Destroy
    public void destroy() throws Exception;

}
