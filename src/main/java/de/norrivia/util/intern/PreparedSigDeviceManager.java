package de.norrivia.util.intern;

import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.signature.PreparedSigDeviceFactory;

import java.util.Hashtable;

/**
 * Klasse PreparedDeviceManager Diese Klasse dient zum Speichern der
 * PreparedSigDevices in einem Hashtable.
 */
public class PreparedSigDeviceManager extends PreparedSigDeviceFactory {
  private static final int CLASS_EXCEPTION_PREFIX = 0;
  /** Liste aller Geräte die bereits im Speicher sind */
  private static Hashtable signDevicesInUse = null;
  /**
   * Erzeugt ein neues PreparedSigDevice und registriert es im Device pool.
   * 
   * @return das neue Device
   */
  static synchronized PreparedSigDevice createPreparedSignDeviceForNative() {
    PreparedSigDevice returnDevice = PreparedSigDeviceFactory
        .createPreparedSigDevice();
    // put is reached only from here, under the class lock, so creation and registration happen
    // together.
    put(returnDevice);
    return returnDevice;
  }
  /**
   * Registers a PreparedSigDevice in the Device pool.
   * 
   * @param sigDevice
   */
  private static void put(PreparedSigDevice sigDevice) {
    // The table is created lazily and set back to null by freeAll, so every access checks for null
    // first.
    if (signDevicesInUse == null) {
      signDevicesInUse = new Hashtable();
    }
    // Nur eintragen, falls noch nicht vorhanden:
    Integer devId = new Integer(sigDevice.hashCode());
    // Keys are hashCode values; if a key already exists, the earlier device is kept and the new
    // one is not stored.
    if (!signDevicesInUse.containsKey(devId))
      signDevicesInUse.put(devId, sigDevice);
  }
  /**
   * Finds a prepared device via the hashcode of the device
   * 
   * @param deviceId
   * @return
   * @throws InvalidCallException
   */
  public static synchronized PreparedSigDevice getDevice(int deviceId)
      throws InvalidCallException {
    PreparedSigDevice retrivedDevice = null;
    final String FCODE = "001";
    //initial
    if (signDevicesInUse != null) {
      // Before any device was created the table is null, and the lookup falls through to the
      // exception below.
      retrivedDevice = (PreparedSigDevice) signDevicesInUse.get(new Integer(deviceId));
    }
    if (retrivedDevice == null) {
      String stack = "PreparedSigdevice mit Id \"" + deviceId + "\" "
          + "ID nicht gefunden, fehlender Aufruf von prepareNorriviaXml!";
      // Code is "0001" plus FCODE, giving "0001001"; the message also serves as the stack text.
      throw new InvalidCallException(stack, "0001" + FCODE, stack);
    }
    return retrivedDevice;
  }
  /**
   * Free the Prepared SigDevice with the hashcode index within the device pool
   * 
   * @param index
   */
  public static synchronized void free(int index) {
    //initiality
    PreparedSigDevice retrivedDevice = null;
    if (signDevicesInUse != null) {
      // Only removes the entry; token resources are not released here. An unknown index is
      // ignored.
      retrivedDevice = (PreparedSigDevice) signDevicesInUse.remove(new Integer(index));
      retrivedDevice = null;
    }
  }
  /**
   * Frees all prepared devices
   */
  public static synchronized void freeAll() {
    if (signDevicesInUse != null) {
      // Values are copied to an array first so entries can be removed from the table while
      // looping.
      Object[] array = signDevicesInUse.values().toArray();
      if (array != null) {
        for (int i = 0; i < array.length; i++) {
          PreparedSigDevice device = (PreparedSigDevice) array[i];
          // Geräteeigene Resourcen freigeben:
          device.freeTokenResources();
          // Aus Verwaltung löschen:
          signDevicesInUse.remove(new Integer(device.hashCode()));
          device = null;
        }
      }
      // Alles freigeben:
      signDevicesInUse = null;
    }
  }
}
