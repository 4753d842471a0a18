package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.metrics.MetricValue;

import java.lang.ref.WeakReference;

public class HostCache {
    public AgentAddress agent;
    String dataSource;
    int ifIndex;
    int macCount;
    long lastChange;
    boolean isVirtual;
    AgentAddress pendingAgent;
    long pendingTime;
    
    // IPv4 address learned from flows
    IpV4Address ipv4Address;
    int ipv4Ttl;
    long ipv4AdoptedAt;

    // IPv6 address learned from flows
    Ipv6Address ipv6Address;
    int ipv6Ttl;
    long ipv6AdoptedAt;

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
     * dataSource must not be null, since startsWith is called on it.
     */
    synchronized void update(AgentAddress agent, SnmpIfNameCache agentCache, String dataSource, CounterSampler sampler, int ifIndex, int macCount, long time) {
        
        // Once a 3.x data source is recorded, a report with a different agent or data source that is not 3.x
        // only sets pendingAgent and pendingTime and leaves every other field unchanged.
        if(this.agent != null && this.dataSource != null) {
            // initialized
            if(!this.agent.equals(agent) || !this.dataSource.equals(dataSource)) {
                // change of agent or data source
                if(isVirtual && !dataSource.startsWith("3.")) {
                    // record the change as pending and keep the current state
                    pendingAgent = agent;
                    pendingTime = time;
                    return;
                }
            }
        }
        
        this.agent = agent;
        this.dataSource = dataSource;
        this.ifIndex = ifIndex;
        this.macCount = macCount;
        lastChange = time;
        
        isVirtual = dataSource.startsWith("3.");
        
        // The VM data source stays null unless the data source is 3.x
        String vmDataSource = null;
        String hostDataSource = dataSource;

        // For a 3.x data source the base description is read under the data source named by host_parent at
        // this timestamp, defaulting to "2.1". For example, data source 3.0 with no host_parent reads
        // host_name under 2.1.
        if(isVirtual) {
            vmDataSource = dataSource;
            MetricValue fv = agentCache.getFlow(vmDataSource, "host_parent");
            hostDataSource = fv != null ? fv.getValue(time).toString() : "2.1";
        }
        
        if(hostDataSource != null) {
            MetricValue fv = agentCache.getFlow(hostDataSource, "host_name");
            if(fv != null) {
                // A weak reference does not keep the value alive. A failed lookup clears the
                // reference, so no value from a previous host remains.
                hostName = new WeakReference<MetricValue>(fv);
            } else hostName = null;            
            fv = agentCache.getFlow(hostDataSource, "machine_type");
            if(fv != null) {
                machineType = new WeakReference<MetricValue>(fv);
            } else machineType = null;
            fv = agentCache.getFlow(hostDataSource, "os_name");
            if(fv != null) {
                osName = new WeakReference<MetricValue>(fv);
            } else osName = null;
            fv = agentCache.getFlow(hostDataSource, "uuid");
            if(fv != null) {
                uuid = new WeakReference<MetricValue>(fv);
            } else uuid = null;
            fv = agentCache.getFlow(hostDataSource, "os_release");
            if(fv != null) {
                osRelease = new WeakReference<MetricValue>(fv);
            } else osRelease = null;
        }
        
        // The virtual references are written only here, under a 3.x data source. A change away from
        // 3.x is held pending above, so a later non-3.x report does not clear them.
        if(vmDataSource != null) {
            MetricValue fv = agentCache.getFlow(vmDataSource, "vir_host_name");
            if(fv != null) { 
                virtualHostName = new WeakReference<MetricValue>(fv);
            } else virtualHostName = null;
            fv = agentCache.getFlow(vmDataSource, "vir_machine_type");
            if(fv != null) {
                virtualMachineType = new WeakReference<MetricValue>(fv);
            } else virtualMachineType = null;
            fv = agentCache.getFlow(vmDataSource, "vir_os_name");
            if(fv != null) {
                virtualOsName = new WeakReference<MetricValue>(fv);
            } else virtualOsName = null;
            fv = agentCache.getFlow(vmDataSource, "vir_uuid");
            if(fv != null) {
                virtualUuid = new WeakReference<MetricValue>(fv);
            } else virtualUuid = null;
            fv = agentCache.getFlow(vmDataSource, "vir_os_release");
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
     * lastChange is shared with update and updateIpv6, so now, interval and the agent timestamp
     * must use one unit, and a change made by any of them restarts the interval for the others.
     */
    synchronized IpV4Address updateIpv4(IpV4Address address, int ttl, long interval, long now) {
       // With no address yet, one is adopted only once at least interval has passed since
       // lastChange. With interval 60 and lastChange 100 that is at now 160. Adoption sets
       // ipv4AdoptedAt but not lastChange.
       if(ipv4Address == null) {
            if((now - lastChange) < interval) return null;
            ipv4Address = address;
            ipv4Ttl = ttl;
            ipv4AdoptedAt = now;
            return ipv4Address;
       } else if(ipv4Address.equals(address)) {
           if(ipv4Ttl != ttl) {
               ipv4Ttl = ttl;
               lastChange = now;
               return ipv4Address;
           } else if((now - lastChange) > interval) {
               lastChange = now;
               return ipv4Address;
           } 
       } else {
           // A different address clears the sample and returns the old one. The new address is
           // adopted by a later call once interval has passed from now.
           IpV4Address old = ipv4Address;
           ipv4Address = null;
           ipv4Ttl = 0;
           lastChange = now;
           return old;
       }
       return null;
    }
    
    /**
     * Same rules as updateIpv4, applied to the IPv6 address, sharing lastChange with it
     * and keeping its own ipv6AdoptedAt.
     */
    synchronized Ipv6Address updateIpv6(Ipv6Address address, int ttl, long interval, long now) {
       if(ipv6Address == null) {
            if((now - lastChange) < interval) return null;
            ipv6Address = address;
            ipv6Ttl = ttl;
            ipv6AdoptedAt = now;
            return ipv6Address;
       } else if(ipv6Address.equals(address)) {
           if(ipv6Ttl != ttl) {
               ipv6Ttl = ttl;
               lastChange = now;
               return ipv6Address;
           } else if((now - lastChange) > interval) {
               lastChange = now;
               return ipv6Address;
           } 
       } else {
           Ipv6Address old = ipv6Address;
           ipv6Address = null;
           ipv6Ttl = 0;
           lastChange = now;
           return old;
       }
       return null;
    }
    
    // the agent and data source where the MAC was last located, and the agent held as pending
    // (the VM's own agent when a hypervisor reports it under 3.x)
    public AgentAddress agent() { return agent; }
    public String dataSource() { return dataSource; }
    public AgentAddress vmAgent() { return pendingAgent; }

    @Override
    public synchronized String  toString() {
        StringBuilder sb = new StringBuilder();
        // agent is dereferenced, so this requires update to have run.
        sb.append(agent.toString());
        sb.append("/");
        sb.append(dataSource);        
        return sb.toString();
    }
    
}
