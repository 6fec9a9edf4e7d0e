/*
 * Reads the persisted TCP/IP port table and binds every listening server to the rows whose
 * protocol it accepts. It also forwards endpoint registration events to matching servers. It is a
 * configurable module: it exposes a cloned copy of the settings, persists edited copies, and
 * translates "config." ids through a resource bundle. The nested classes define the table (port,
 * host, protocol, preset). Each port cell holds a reference to its table so it can reject
 * duplicate ports, and cloning re-points those references.
 */
package com.alterel.tm.server;

import com.alterel.tm.common.config.BaseScalarConfigValue;
import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetArray;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.ConfigurationException;
import com.alterel.tm.common.config.EnumStringConfigValue;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.PortPreset;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.config.MinaSocketConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class EndpointsDispatcher implements ConfigurableModule, InitializingBean {
	/**
	 * Logs under the TcpIpIso8583AndTnmsServer category, not this class.
	 */
	private Logger logger = LoggerFactory.getLogger(TcpIpIso8583AndTnmsServer.class);
	private List<EndpointListener> listeners;
	private List<ServerSideEndpoint> endpoints;
	private TcpIpConfig currentConfig;
	
	@Autowired
	private ConfigPropertyHolder configHolder;
	
	public static final String CONFIG_COMPONENT_NAME = "com.alterel.tm.server";
	
	@Autowired
	private MinaSocketConfig minaSocketConfig;
	
	public List<EndpointListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<EndpointListener> listeners) {
		this.listeners = listeners;
	}
	
	public EndpointsDispatcher() {

	}
	
	/**
	 * Forwards to every listener accepting the endpoint's protocol; the properties map is ignored.
	 * Listeners must already be set, and unlike the unregister path, a null endpoint is not
	 * tolerated here.
	 */
	public void endpointRegistered(ServerSideEndpoint endpoint, Map<?, ?> properties) {
		logger.info("Server endpoint '{}' handling protocol '{}' registered", endpoint.getName(), endpoint.getEndpointProtocol());
		for(EndpointListener l: listeners) {
			if( l.isProtocolAccepted(endpoint.getEndpointProtocol()) ) {
				l.endpointRegistered(endpoint);
			}
		}
	}
	
	public void endpointUnregistered(ServerSideEndpoint endpoint, Map<?, ?> properties) {
		if(endpoint == null) {
			return;
		}
		logger.info("Server endpoint '{}' handling protocol '{}' unregistered", endpoint.getName(), endpoint.getEndpointProtocol());
		for(EndpointListener l: listeners) {
			if( l.isProtocolAccepted(endpoint.getEndpointProtocol()) ) {
				l.endpointUnregistered(endpoint);
			}
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// configHolder must be set before this runs, either autowired or by MinaSocketConfig's
		// setter. The initial bind happens here.
		currentConfig = (TcpIpConfig)configHolder.getSettings(TcpIpConfig.class, this);
		rebind();
	}
	
	private void rebind() {
		// Every listener releases its ports before any binds, so a port moved from one server to
		// another in the table is already free.
		for(EndpointListener l: listeners) {
			l.unbind();			
		}
		for(EndpointListener l: listeners) {
			ConfigSetArray ports = (ConfigSetArray)currentConfig.getConfigItem("server.tcpip");
			List<EndpointAddress> interfaces = new ArrayList<>();
			// Each listener gets only the rows whose protocol it accepts. For example, with rows
			// (9000, sa) and (8000, another protocol), SAServer receives just the 9000 row.
			for(int i = 0; i < ports.size(); i++) {
				IntConfigValue port = (IntConfigValue)ports.getConfigItem(i, "port"); 
				EnumStringConfigValue host = (EnumStringConfigValue)ports.getConfigItem(i, "host");
				EnumStringConfigValue preset = (EnumStringConfigValue)ports.getConfigItem(i, "preset");
				EnumStringConfigValue protocol = (EnumStringConfigValue)ports.getConfigItem(i, "protocol");
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name; the preset lookup below works the same way.
				ApplicationProtocol pr = ApplicationProtocol.valueOf((String)protocol.getValue());
				if(l.isProtocolAccepted(pr )) {
					// The port value is unboxed here, so each row needs a port set.
					interfaces.add(new EndpointAddress(pr, (Integer)port.getValue(), (String)host.getValue(), PortPreset.valueOf((String)preset.getValue())));
				}
			}
			l.bind(interfaces);
		}		
	}

	@Override
	public ConfigSettings getConfigSettings() {
		// Callers get a copy, so edits do not touch the live config until applyConfigSettings
		// accepts them.
		return currentConfig.clone();
	}

	@Override
	public String getComponentName() {
		return CONFIG_COMPONENT_NAME;
	}

	@Override
	public synchronized void applyConfigSettings(ConfigSettings settings) {
		if(!( settings instanceof TcpIpConfig)) {
			return;
		}
		try {
			configHolder.save(settings);
			currentConfig = (TcpIpConfig)settings.clone();
		} catch (IOException e) {
			logger.error("Error saving modified properties", e);
		}
		
	}
	
	public void setConfigHolder(ConfigPropertyHolder configHolder) {
		this.configHolder = configHolder;
	}
	
	public void setEndpoints(List<ServerSideEndpoint> endpoints) {
		this.endpoints = endpoints;
	}
	
	@Override
	public String getTranslation(String id, Locale locale) {
		
		// Ids outside the "config." namespace pass through unchanged. A missing bundle or key also
		// falls back to the id.
		if(!id.startsWith("config.")) {
			return id;
		}
		try {
			return ResourceBundle.getBundle("config", locale).getString(id);
		}catch(MissingResourceException e) {
			
		}
		return id;
	}
	
	/**
	 * Settings group holding one table, "server.tcpip", whose rows are port, host, protocol and
	 * preset. The host, protocol and preset choices are built when the group is constructed.
	 */
	public static class TcpIpConfig extends ConfigSettings {
		
		public TcpIpConfig() {
			super("config.group.ports", null, new ArrayList<>());
			List<EnumStringConfigValue.Value> protocolsList = new ArrayList<EnumStringConfigValue.Value>();
			for(ApplicationProtocol p: ApplicationProtocol.values()) {
				// Only configurable protocols are offered as choices.
				if(!p.isConfigurable()) {
					continue;
				}
				protocolsList.add(new EnumStringConfigValue.Value(p.name(), "config.protocol."+p.name()));
			}
			List<EnumStringConfigValue.Value> presetsList = new ArrayList<EnumStringConfigValue.Value>();
			for(PortPreset p: PortPreset.values()) {
				presetsList.add(new EnumStringConfigValue.Value(p.name(), "config.preset."+p.name()));
			}
			List<EnumStringConfigValue.Value> interfacesList = new ArrayList<EnumStringConfigValue.Value>();
			// Listed first so it becomes the host default; its empty value makes SAServer bind on
			// every address.
			interfacesList.add(new EnumStringConfigValue.Value("", "config.all_interfaces"));
			try {
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				while(nets.hasMoreElements()) {
					NetworkInterface i = nets.nextElement();
					Enumeration<InetAddress> addresses = i.getInetAddresses(); 
					while(addresses.hasMoreElements()) {
						InetAddress a = addresses.nextElement();
						interfacesList.add(new EnumStringConfigValue.Value(a.getHostAddress(), a.getHostAddress()));
					}
				}
			} catch (SocketException e) {
				
			}
			// Each default is the first choice in its list, so at least one configurable protocol
			// must exist. Slot 0 is filled only after the array is built.
			BaseScalarConfigValue<?>[] defColumnValues = new BaseScalarConfigValue<?>[]{
					null,
					new EnumStringConfigValue("host", "config.host", null, interfacesList.get(0).getValue(), interfacesList),
					new EnumStringConfigValue("protocol", "config.protocol", null, protocolsList.get(0).getValue(), protocolsList),
					new EnumStringConfigValue("preset", "config.preset", null, presetsList.get(0).getValue(), presetsList),
			};
			PortSetArray portsArray = new PortSetArray("server.tcpip", "config.tcpip", defColumnValues);
			// the port column needs the array to check for duplicate ports
			defColumnValues[0] = new TcipIpPortValue("port","config.port", null, null, 1024, 65535, portsArray);
			// Port cells accept 1024–65535 and have no default.
			items.add(portsArray);
		}
		
		@Override
		public boolean requiresRestart() {
			return true;
		}
	}
	
	/**
	 * The clone is deep: defaults and every row are cloned, and each cloned port cell is
	 * re-pointed at the new array. Duplicate checks on a cloned config then scan the clone's rows,
	 * not the original's. Column 0 must hold a TcipIpPortValue.
	 */
	private static class PortSetArray extends ConfigSetArray {

		public PortSetArray(String itemId, String title, BaseScalarConfigValue<?>[] defaultValues) {
			super(itemId, title, defaultValues);
		}
		
		@Override
		public ConfigSetArray clone() {
			BaseScalarConfigValue<?>[] newDefValues = new BaseScalarConfigValue<?>[defaultValues.length];
			for(int i = 0; i < defaultValues.length; i++) {
				newDefValues[i] = defaultValues[i].clone();
			}
			PortSetArray cloned = new PortSetArray(itemId, title, newDefValues);
			((TcipIpPortValue)newDefValues[0]).array = cloned;
			for(List<BaseScalarConfigValue<?>> row: values) {
				List<BaseScalarConfigValue<?>> newRow = new ArrayList<BaseScalarConfigValue<?>>();
				for(BaseScalarConfigValue<?> v: row) {
					newRow.add(v.clone());
				}
				cloned.values.add(newRow);
				((TcipIpPortValue)newRow.get(0)).array = cloned;
			}
			// The owner reference is carried over as is.
			cloned.owner = owner;
			return cloned;
		}
		
	}
	
	/**
	 * Port cell that rejects a value already used by another row of the same table.
	 */
	private static class TcipIpPortValue extends IntConfigValue {
		
		private ConfigSetArray array;

		public TcipIpPortValue(String itemId, String title, String units, Integer defaultValue, int minValue, int maxValue, ConfigSetArray array) {
			super(itemId, title, units, defaultValue, minValue, maxValue);
			this.array = array;
		}
		
		@Override
		public BaseScalarConfigValue<Integer> clone() {
			// The clone keeps the old array; PortSetArray.clone re-points it when the whole table
			// is copied.
			TcipIpPortValue result = new TcipIpPortValue(getItemId(), getTitle(), getUnits(), getDefaultValue(), getMinValue(), getMaxValue(), array);
			result.value = value;
			result.owner = this.owner;
			return result;
		}

		@Override
		public void setValue(Integer value) throws ConfigurationException {
			if(value == null) {
				throw new ConfigurationException.NotInRangeException(this);
			}
			try {
				// Scans every row and skips itself by identity. Host is not compared, so equal
				// ports on different hosts still conflict. For example, with rows 8000 and 8001,
				// setting row 1 to 8000 throws a conflict naming row 0.
				for(int i = 0; i < this.array.size(); i++) {
					TcipIpPortValue port = (TcipIpPortValue)array.getConfigItem(i, "port");
					EnumStringConfigValue host = (EnumStringConfigValue) array.getConfigItem(i, "host");
					if(port != this && Objects.equals(port.getValue(), value)) {
						throw new ConfigurationException.ValueConflictException(this, port);
					}
				}
			}finally {
				// the value is stored even when a conflict is reported
				super.setValue(value);
			}
		}
	}
	
}
