// Stand-in for org.openflow.protocol.openflow_1_3.OFError (OpenFlow 1.3 openflowj fork, not on
// Maven Central): ERROR (type, code, data) with the ofp_error_type and per-type code values of
// OpenFlow 1.3, each enum in wire order from 0. HELLO_FAILED carries ASCII text; other errors
// carry the start of the offending request.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

/**
 * The enums stop at TABLE_FEATURES_FAILED, so this stub has no constant for the OpenFlow 1.3
 * EXPERIMENTER error type (0xffff). For each listed type and code, the ordinal equals the OpenFlow
 * 1.3 wire value, and setErrorType relies on that.
 */
public class OFError extends OFMessage {

    public enum OFErrorType {
        OFPET_HELLO_FAILED, OFPET_BAD_REQUEST, OFPET_BAD_ACTION, OFPET_BAD_INSTRUCTION,
        OFPET_BAD_MATCH, OFPET_FLOW_MOD_FAILED, OFPET_GROUP_MOD_FAILED, OFPET_PORT_MOD_FAILED,
        OFPET_TABLE_MOD_FAILED, OFPET_QUEUE_OP_FAILED, OFPET_SWITCH_CONFIG_FAILED,
        OFPET_ROLE_REQUEST_FAILED, OFPET_METER_MOD_FAILED, OFPET_TABLE_FEATURES_FAILED
    }
    public enum OFHelloFailedCode { OFPHFC_INCOMPATIBLE, OFPHFC_EPERM }
    public enum OFBadRequestCode {
        OFPBRC_BAD_VERSION, OFPBRC_BAD_TYPE, OFPBRC_BAD_MULTIPART, OFPBRC_BAD_EXPERIMENTER,
        OFPBRC_BAD_EXP_TYPE, OFPBRC_EPERM, OFPBRC_BAD_LEN, OFPBRC_BUFFER_EMPTY,
        OFPBRC_BUFFER_UNKNOWN, OFPBRC_BAD_TABLE_ID, OFPBRC_IS_SLAVE, OFPBRC_BAD_PORT,
        OFPBRC_BAD_PACKET, OFPBRC_MULTIPART_BUFFER_OVERFLOW
    }
    public enum OFBadActionCode {
        OFPBAC_BAD_TYPE, OFPBAC_BAD_LEN, OFPBAC_BAD_EXPERIMENTER, OFPBAC_BAD_EXP_TYPE,
        OFPBAC_BAD_OUT_PORT, OFPBAC_BAD_ARGUMENT, OFPBAC_EPERM, OFPBAC_TOO_MANY, OFPBAC_BAD_QUEUE,
        OFPBAC_BAD_OUT_GROUP, OFPBAC_MATCH_INCONSISTENT, OFPBAC_UNSUPPORTED_ORDER, OFPBAC_BAD_TAG,
        OFPBAC_BAD_SET_TYPE, OFPBAC_BAD_SET_LEN, OFPBAC_BAD_SET_ARGUMENT
    }
    public enum OFBadInstructionCode {
        OFPBIC_UNKNOWN_INST, OFPBIC_UNSUP_INST, OFPBIC_BAD_TABLE_ID, OFPBIC_UNSUP_METADATA,
        OFPBIC_UNSUP_METADATA_MASK, OFPBIC_BAD_EXPERIMENTER, OFPBIC_BAD_EXP_TYPE, OFPBIC_BAD_LEN,
        OFPBIC_EPERM
    }
    public enum OFBadMatchCode {
        OFPBMC_BAD_TYPE, OFPBMC_BAD_LEN, OFPBMC_BAD_TAG, OFPBMC_BAD_DL_ADDR_MASK,
        OFPBMC_BAD_NW_ADDR_MASK, OFPBMC_BAD_WILDCARDS, OFPBMC_BAD_FIELD, OFPBMC_BAD_VALUE,
        OFPBMC_BAD_MASK, OFPBMC_BAD_PREREQ, OFPBMC_DUP_FIELD, OFPBMC_EPERM
    }
    public enum OFFlowModFailedCode {
        OFPFMFC_UNKNOWN, OFPFMFC_TABLE_FULL, OFPFMFC_BAD_TABLE_ID, OFPFMFC_OVERLAP, OFPFMFC_EPERM,
        OFPFMFC_BAD_TIMEOUT, OFPFMFC_BAD_COMMAND, OFPFMFC_BAD_FLAGS
    }
    public enum OFGroupModFailedCode {
        OFPGMFC_GROUP_EXISTS, OFPGMFC_INVALID_GROUP, OFPGMFC_WEIGHT_UNSUPPORTED,
        OFPGMFC_OUT_OF_GROUPS, OFPGMFC_OUT_OF_BUCKETS, OFPGMFC_CHAINING_UNSUPPORTED,
        OFPGMFC_WATCH_UNSUPPORTED, OFPGMFC_LOOP, OFPGMFC_UNKNOWN_GROUP, OFPGMFC_CHAINED_GROUP,
        OFPGMFC_BAD_TYPE, OFPGMFC_BAD_COMMAND, OFPGMFC_BAD_BUCKET, OFPGMFC_BAD_WATCH, OFPGMFC_EPERM
    }
    public enum OFPortModFailedCode {
        OFPPMFC_BAD_PORT, OFPPMFC_BAD_HW_ADDR, OFPPMFC_BAD_CONFIG, OFPPMFC_BAD_ADVERTISE, OFPPMFC_EPERM
    }
    public enum OFTableModFailedCode { OFPTMFC_BAD_TABLE, OFPTMFC_BAD_CONFIG, OFPTMFC_EPERM }
    public enum OFQueueOpFailedCode { OFPQOFC_BAD_PORT, OFPQOFC_BAD_QUEUE, OFPQOFC_EPERM }
    public enum OFSwitchConfigFailedCode { OFPSCFC_BAD_FLAGS, OFPSCFC_BAD_LEN, OFPSCFC_EPERM }
    public enum OFRoleRequestFailedCode { OFPRRFC_STALE, OFPRRFC_UNSUP, OFPRRFC_BAD_ROLE }
    public enum OFMeterModFailedCode {
        OFPMMFC_UNKNOWN, OFPMMFC_METER_EXISTS, OFPMMFC_INVALID_METER, OFPMMFC_UNKNOWN_METER,
        OFPMMFC_BAD_COMMAND, OFPMMFC_BAD_FLAGS, OFPMMFC_BAD_RATE, OFPMMFC_BAD_BURST,
        OFPMMFC_BAD_BAND, OFPMMFC_BAD_BAND_VALUE, OFPMMFC_OUT_OF_METERS, OFPMMFC_OUT_OF_BANDS
    }
    public enum OFTableFeaturesFailedCode {
        OFPTFFC_BAD_TABLE, OFPTFFC_BAD_METADATA, OFPTFFC_BAD_TYPE, OFPTFFC_BAD_LEN,
        OFPTFFC_BAD_ARGUMENT, OFPTFFC_EPERM
    }

    private short errorType;
    private short errorCode;
    private byte[] error = new byte[0];

    public OFError() {
        super(OFType.ERROR);
    }

    public short getErrorType() {
        return errorType;
    }

    public void setErrorType(OFErrorType errorType) {
        this.errorType = (short) errorType.ordinal();
    }

    public short getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(short errorCode) {
        this.errorCode = errorCode;
    }

    public byte[] getError() {
        return error;
    }

    public void setError(byte[] error) {
        this.error = error;
    }

    public boolean isErrorIsAscii() {
        return errorType == OFErrorType.OFPET_HELLO_FAILED.ordinal();
    }

    /** The header of the request the error is about, or null when the data is too short. */
    public Object getOffendingMsg() {
        if (error.length < MINIMUM_LENGTH) return null;
        // The offending data is parsed only as an 8-byte header into a base OFMessage, so none of
        // the request's body fields are recovered. Its type is taken from the second byte as an
        // OFType ordinal.
        OFMessage offending = new OFMessage(null);
        offending.readFrom(ByteBuffer.wrap(error));
        return offending;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        errorType = bb.getShort();
        errorCode = bb.getShort();
        error = new byte[bb.remaining()];
        bb.get(error);
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putShort(errorType).putShort(errorCode).put(error);
    }
}
