package mellevex.taskd;

import mellevex.util.DeviceConfig;

import java.net.InetSocketAddress;
import java.net.Socket;

/** The template of task scripts that work with a network peer. */
public abstract class IMNetScript extends IMScript {

  /** True when the peer of the devices table does not accept a connection on its DICOM port. */
  protected boolean isPeerDown(String peer) {
    DeviceConfig device = new DeviceConfig(peer);
    if (!device.exists()) {
      return false;
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(device.getProperty("HOST"), Integer.parseInt(device.getProperty("PORT"))), 5000);
      return false;
    } catch (Exception e) {
      return true;
    }
  }
}
