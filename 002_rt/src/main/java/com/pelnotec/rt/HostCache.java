package com.pelnotec.rt;

import com.pelnotec.rt.FlowTypes.FlowValue;

import java.lang.ref.WeakReference;

public class HostCache {
    public IpAddress hostKey;
    String version;
    int flags;
    int limit;
    long lastChange;
    boolean sflow3;
    IpAddress pendingKey;
    long pendingTime;
    
    // counter sample
    Ipv4Address counterSample;
    int counterSourceId;
    long lastTouched;

    // flow sample
    Ipv6Address flowSample;
    int flowSourceId;
    long lastAccess;

    WeakReference<FlowValue> hostName;
    WeakReference<FlowValue> machineType;
    WeakReference<FlowValue> osName;
    WeakReference<FlowValue> uuid;
    WeakReference<FlowValue> osRelease;

    WeakReference<FlowValue> virtualHostName;
    WeakReference<FlowValue> virtualMachineType;
    WeakReference<FlowValue> virtualOsName;
    WeakReference<FlowValue> virtualUuid;
    WeakReference<FlowValue> virtualOsRelease;    

    /**
     * hostVersion must not be null, since startsWith is called on it.
     */
    synchronized void update(IpAddress hostKey, FieldTable hostData, String hostVersion, SampleContext context, int flags, int limit, long agentsampleTimeStamp) {
        
        // Once a 3.x version is recorded, a report with a different key or version that is not 3.x
        // only sets pendingKey and pendingTime and leaves every other field unchanged.
        if(this.hostKey != null && this.version != null) {
            // initialized
            if(!this.hostKey.equals(hostKey) || !this.version.equals(hostVersion)) {
                // change of host or version
                if(sflow3 && !hostVersion.startsWith("3.")) {
                    // record the change as pending and keep the current state
                    pendingKey = hostKey;
                    pendingTime = agentsampleTimeStamp;
                    return;
                }
            }
        }
        
        this.hostKey = hostKey;
        version = hostVersion;
        this.flags = flags;
        this.limit = limit;
        lastChange = agentsampleTimeStamp;
        
        sflow3 = version.startsWith("3.");
        
        // Need to set v3 version to NULL if not sflow3
        String v3 = null;
        String v2 = version;

        // For a 3.x version the base description is read under the version named by host_parent at
        // this timestamp, defaulting to "2.1". For example, version 3.0 with no host_parent reads
        // host_name under 2.1.
        if(sflow3) {
            v3 = version;
            FlowValue fv = hostData.lookup(v3, "host_parent");
            v2 = fv != null ? fv.getValue(agentsampleTimeStamp).toString() : "2.1";
        }
        
        if(v2 != null) {
            FlowValue fv = hostData.lookup(v2, "host_name");
            if(fv != null) {
                // A weak reference does not keep the value alive. A failed lookup clears the
                // reference, so no value from a previous host remains.
                hostName = new WeakReference<FlowValue>(fv);
            } else hostName = null;            
            fv = hostData.lookup(v2, "machine_type");
            if(fv != null) {
                machineType = new WeakReference<FlowValue>(fv);
            } else machineType = null;
            fv = hostData.lookup(v2, "os_name");
            if(fv != null) {
                osName = new WeakReference<FlowValue>(fv);
            } else osName = null;
            fv = hostData.lookup(v2, "uuid");
            if(fv != null) {
                uuid = new WeakReference<FlowValue>(fv);
            } else uuid = null;
            fv = hostData.lookup(v2, "os_release");
            if(fv != null) {
                osRelease = new WeakReference<FlowValue>(fv);
            } else osRelease = null;
        }
        
        // The virtual references are written only here, under a 3.x version. A change away from
        // 3.x is held pending above, so a later non-3.x report does not clear them.
        if(v3 != null) {
            FlowValue fv = hostData.lookup(v3, "vir_host_name");
            if(fv != null) { 
                virtualHostName = new WeakReference<FlowValue>(fv);
            } else virtualHostName = null;
            fv = hostData.lookup(v3, "vir_machine_type");
            if(fv != null) {
                virtualMachineType = new WeakReference<FlowValue>(fv);
            } else virtualMachineType = null;
            fv = hostData.lookup(v3, "vir_os_name");
            if(fv != null) {
                virtualOsName = new WeakReference<FlowValue>(fv);
            } else virtualOsName = null;
            fv = hostData.lookup(v3, "vir_uuid");
            if(fv != null) {
                virtualUuid = new WeakReference<FlowValue>(fv);
            } else virtualUuid = null;
            fv = hostData.lookup(v3, "vir_os_release");
            if(fv != null) {
                virtualOsRelease = new WeakReference<FlowValue>(fv);
            } else virtualOsRelease = null;
        }
    }

    /**
     * Returns null when the value was not found at the last update or has since been collected,
     * otherwise its value at when. The other getters follow the same rule.
     */
    public synchronized Object getHostName(long when) {
        Object value = null;
        if(hostName != null) {
            FlowValue fv = hostName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object getMachineType(long when) {
        Object value = null;
        if(machineType != null) {
            FlowValue fv = machineType.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object getOsName(long when) {
        Object value = null;
        if(osName != null) {
            FlowValue fv = osName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object getUuid(long when) {
        Object value = null;
        if(uuid != null) {
            FlowValue fv = uuid.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getOsRelease(long when) {
        Object value = null;
        if(osRelease != null) {
            FlowValue fv = osRelease.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualHostName(long when) {
        Object value = null;
        if(virtualHostName != null) {
            FlowValue fv = virtualHostName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualMachineType(long when) {
        Object value = null;
        if(virtualMachineType != null) {
            FlowValue fv = virtualMachineType.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualOsName(long when) {
        Object value = null;
        if(virtualOsName != null) {
            FlowValue fv = virtualOsName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualUuid(long when) {
        Object value = null;
        if(virtualUuid != null) {
            FlowValue fv = virtualUuid.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualOsRelease(long when) {
        Object value = null;
        if(virtualOsRelease != null) {
            FlowValue fv = virtualOsRelease.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    /**
     * lastChange is shared with update and updateFlow, so now, interval and the agent timestamp
     * must use one unit, and a change made by any of them restarts the interval for the others.
     */
    synchronized Ipv4Address updateCounter(Ipv4Address as, int sourceId, long interval, long now) {
       // With no address yet, one is adopted only once at least interval has passed since
       // lastChange. With interval 60 and lastChange 100 that is at now 160. Adoption sets
       // lastTouched but not lastChange.
       if(counterSample == null) {
            if((now - lastChange) < interval) return null;
            counterSample = as;
            counterSourceId = sourceId;
            lastTouched = now;
            return counterSample;
       } else if(counterSample.equals(as)) {
           if(counterSourceId != sourceId) {
               counterSourceId = sourceId;
               lastChange = now;
               return counterSample;
           } else if((now - lastChange) > interval) {
               lastChange = now;
               return counterSample;
           } 
       } else {
           // A different address clears the sample and returns the old one. The new address is
           // adopted by a later call once interval has passed from now.
           Ipv4Address old = counterSample;
           counterSample = null;
           counterSourceId = 0;
           lastChange = now;
           return old;
       }
       return null;
    }
    
    /**
     * Same rules as updateCounter, applied to the flow sample address, sharing lastChange and
     * lastTouched with it.
     */
    synchronized Ipv6Address updateFlow(Ipv6Address as, int sourceId, long interval, long now) {
       if(flowSample == null) {
            if((now - lastChange) < interval) return null;
            flowSample = as;
            flowSourceId = sourceId;
            lastTouched = now;
            return flowSample;
       } else if(flowSample.equals(as)) {
           if(flowSourceId != sourceId) {
               flowSourceId = sourceId;
               lastChange = now;
               return flowSample;
           } else if((now - lastChange) > interval) {
               lastChange = now;
               return flowSample;
           } 
       } else {
           Ipv6Address old = flowSample;
           flowSample = null;
           flowSourceId = 0;
           lastChange = now;
           return old;
       }
       return null;
    }
    
    @Override
    public synchronized String  toString() {
        StringBuilder sb = new StringBuilder();
        // hostKey is dereferenced, so this requires update to have run.
        sb.append(hostKey.toString());
        sb.append("/");
        sb.append(version);        
        return sb.toString();
    }
    
}
