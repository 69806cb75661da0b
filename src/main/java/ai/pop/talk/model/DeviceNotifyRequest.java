/*
 * Immutable request payload that names a callee and a caller, together with the caller's device
 * type and a version number. Only the caller id and the caller device type have getters here. The
 * callee id, callee name, caller name and version are stored but have no accessor in this class.
 */
package ai.pop.talk.model;

public class DeviceNotifyRequest {

    private final String calleeId;
    private final String calleeName;
    private final String callerId;
    private final String callerName;
    private final String callerDeviceType;
    private final int version;

    public DeviceNotifyRequest(final String calleeId,
                               final String calleeName,
                               final String callerId,
                               final String callerName,
                               final String callerDeviceType,
                               final int version) {
        this.calleeId = calleeId;
        this.calleeName = calleeName;
        this.callerId = callerId;
        this.callerName = callerName;
        this.callerDeviceType = callerDeviceType;
        this.version = version;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getCallerDeviceType() {
        return callerDeviceType;
    }
}
