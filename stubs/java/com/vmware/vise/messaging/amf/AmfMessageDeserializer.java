/* Stand-in for the platform's AMF message deserializer. */
package com.vmware.vise.messaging.amf;

public class AmfMessageDeserializer extends flex.messaging.io.amf.AmfMessageDeserializer {
}
