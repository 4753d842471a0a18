package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.metrics.MetricValue;

import java.lang.ref.WeakReference;

public class HostCache {
    public AgentAddress hostKey;
    String version;
    int flags;
    int limit;
    long lastChange;
    boolean sflow3;
    AgentAddress pendingKey;
    long pendingTime;
    
    // counter sample
    IpV4Address counterSample;
    int counterSourceId;
    long lastTouched;

    // flow sample
    Ipv6Address flowSample;
    int flowSourceId;
    long lastAccess;

    WeakReference<MetricValue> hostName;
    WeakReference<MetricValue> machineType;
    WeakReference<MetricValue> osName;
    WeakReference<MetricValue> uuid;
    WeakReference<MetricValue> osRelease;

    WeakReference<MetricValue> virtualHostName;
    WeakReference<MetricValue> virtualMachineType;
    WeakReference<MetricValue> virtualOsName;
    WeakReference<MetricValue> virtualUuid;
    WeakReference<MetricValue> virtualOsRelease;    

    /**
     * hostVersion must not be null, since startsWith is called on it.
     */
    synchronized void update(AgentAddress hostKey, SnmpIfNameCache hostData, String hostVersion, CounterSampler context, int flags, int limit, long agentsampleTimeStamp) {
        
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
            MetricValue fv = hostData.getFlow(v3, "host_parent");
            v2 = fv != null ? fv.getValue(agentsampleTimeStamp).toString() : "2.1";
        }
        
        if(v2 != null) {
            MetricValue fv = hostData.getFlow(v2, "host_name");
            if(fv != null) {
                // A weak reference does not keep the value alive. A failed lookup clears the
                // reference, so no value from a previous host remains.
                hostName = new WeakReference<MetricValue>(fv);
            } else hostName = null;            
            fv = hostData.getFlow(v2, "machine_type");
            if(fv != null) {
                machineType = new WeakReference<MetricValue>(fv);
            } else machineType = null;
            fv = hostData.getFlow(v2, "os_name");
            if(fv != null) {
                osName = new WeakReference<MetricValue>(fv);
            } else osName = null;
            fv = hostData.getFlow(v2, "uuid");
            if(fv != null) {
                uuid = new WeakReference<MetricValue>(fv);
            } else uuid = null;
            fv = hostData.getFlow(v2, "os_release");
            if(fv != null) {
                osRelease = new WeakReference<MetricValue>(fv);
            } else osRelease = null;
        }
        
        // The virtual references are written only here, under a 3.x version. A change away from
        // 3.x is held pending above, so a later non-3.x report does not clear them.
        if(v3 != null) {
            MetricValue fv = hostData.getFlow(v3, "vir_host_name");
            if(fv != null) { 
                virtualHostName = new WeakReference<MetricValue>(fv);
            } else virtualHostName = null;
            fv = hostData.getFlow(v3, "vir_machine_type");
            if(fv != null) {
                virtualMachineType = new WeakReference<MetricValue>(fv);
            } else virtualMachineType = null;
            fv = hostData.getFlow(v3, "vir_os_name");
            if(fv != null) {
                virtualOsName = new WeakReference<MetricValue>(fv);
            } else virtualOsName = null;
            fv = hostData.getFlow(v3, "vir_uuid");
            if(fv != null) {
                virtualUuid = new WeakReference<MetricValue>(fv);
            } else virtualUuid = null;
            fv = hostData.getFlow(v3, "vir_os_release");
            if(fv != null) {
                virtualOsRelease = new WeakReference<MetricValue>(fv);
            } else virtualOsRelease = null;
        }
    }

    /**
     * Returns null when the value was not found at the last update or has since been collected,
     * otherwise its value at when. The other getters follow the same rule.
     */
    public synchronized Object hostName(long when) {
        Object value = null;
        if(hostName != null) {
            MetricValue fv = hostName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object machineType(long when) {
        Object value = null;
        if(machineType != null) {
            MetricValue fv = machineType.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object osName(long when) {
        Object value = null;
        if(osName != null) {
            MetricValue fv = osName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }

    public synchronized Object uuid(long when) {
        Object value = null;
        if(uuid != null) {
            MetricValue fv = uuid.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object osRelease(long when) {
        Object value = null;
        if(osRelease != null) {
            MetricValue fv = osRelease.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualHostName(long when) {
        Object value = null;
        if(virtualHostName != null) {
            MetricValue fv = virtualHostName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualMachineType(long when) {
        Object value = null;
        if(virtualMachineType != null) {
            MetricValue fv = virtualMachineType.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualOsName(long when) {
        Object value = null;
        if(virtualOsName != null) {
            MetricValue fv = virtualOsName.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualUuid(long when) {
        Object value = null;
        if(virtualUuid != null) {
            MetricValue fv = virtualUuid.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    public synchronized Object getVirtualOsRelease(long when) {
        Object value = null;
        if(virtualOsRelease != null) {
            MetricValue fv = virtualOsRelease.get();
            if(fv != null) value = fv.getValue(when);
        }
        return value;
    }
    
    /**
     * lastChange is shared with update and updateFlow, so now, interval and the agent timestamp
     * must use one unit, and a change made by any of them restarts the interval for the others.
     */
    synchronized IpV4Address updateCounter(IpV4Address as, int sourceId, long interval, long now) {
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
           IpV4Address old = counterSample;
           counterSample = null;
           counterSourceId = 0;
           lastChange = now;
           return old;
       }
       return null;
    }
    
    /**
     * Same rules as updateCounter, applied to the flow sample address, sharing lastChange with it
     * and keeping its own lastAccess.
     */
    synchronized Ipv6Address updateFlow(Ipv6Address as, int sourceId, long interval, long now) {
       if(flowSample == null) {
            if((now - lastChange) < interval) return null;
            flowSample = as;
            flowSourceId = sourceId;
            lastAccess = now;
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
    
    // the agent and data source where the MAC was last located, and the agent held as pending
    // (the VM's own agent when a hypervisor reports it under 3.x)
    public AgentAddress agent() { return hostKey; }
    public String dataSource() { return version; }
    public AgentAddress vmAgent() { return pendingKey; }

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
