/*
 * Turns an OpenFlow 1.0 or 1.3 physical port description into a string-keyed map with the same
 * nine keys either way. The map holds the port number as a decimal string, the name and the
 * formatted hardware address. It also holds the config, the state and the four feature values
 * exactly as the port returns them. The two constructors differ only in the PortNumberConverter
 * method used for the port number.
 */
package com.pelnotec.rt.openflow;

import java.util.HashMap;

import org.openflow.protocol.OFPhysicalPort;

import com.pelnotec.rt.controller.util.MacAddressFormatter;
import com.pelnotec.rt.controller.util.PortNumberConverter;

public class PortInfo extends HashMap<String,Object> {

  private static final String PORT_NUMBER = "portNumber";
  private static final String NAME = "name";
  private static final String HARDWARE_ADDRESS = "hardwareAddress";
  private static final String CONFIG = "config";
  private static final String STATE = "state";
  private static final String CURRENT_FEATURES = "currentFeatures";
  private static final String ADVERTISED_FEATURES = "advertisedFeatures";
  private static final String SUPPORTED_FEATURES = "supportedFeatures";
  private static final String PEER_FEATURES = "peerFeatures";

  PortInfo(OFPhysicalPort port) {
    // The 1.0 port number is widened through PortNumberConverter.toLong and then stored as a
    // string, not as a number.
    put(PORT_NUMBER, String.valueOf(PortNumberConverter.toLong(port.getPortNumber())));
    put(NAME, port.getName());
    put(HARDWARE_ADDRESS, MacAddressFormatter.format(port.getHardwareAddress()));

    // Config and state keep the raw values from the port, with no decoding into named flags.
    put(CONFIG, port.getConfig());
    put(STATE, port.getState());

    put(CURRENT_FEATURES, port.getCurrentFeatures());
    put(ADVERTISED_FEATURES, port.getAdvertisedFeatures());
    put(SUPPORTED_FEATURES, port.getSupportedFeatures());
    put(PEER_FEATURES, port.getPeerFeatures());
  }

  PortInfo(org.openflow.protocol.openflow_1_3.OFPhysicalPort port) {
    // The 1.3 number goes through PortNumberConverter.convert instead, but is still stored as a
    // string.
    put(PORT_NUMBER, String.valueOf(PortNumberConverter.convert(port.getPortNumber())));
    put(NAME, port.getName());
    put(HARDWARE_ADDRESS, MacAddressFormatter.format(port.getHardwareAddress()));

    put(CONFIG, port.getConfig());
    put(STATE, port.getState());

    put(CURRENT_FEATURES, port.getCurrentFeatures());
    put(ADVERTISED_FEATURES, port.getAdvertisedFeatures());
    put(SUPPORTED_FEATURES, port.getSupportedFeatures());
    put(PEER_FEATURES, port.getPeerFeatures());
  }
}
