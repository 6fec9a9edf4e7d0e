/*
 * Exposes the settings of the injected ConfigurableModule beans to the web layer as a localized
 * tree of JSON groups, and writes edited values back into the module objects. getConfigGroups must
 * run first. It builds the cached tree and fills three shared maps: parameter id to model value,
 * id to JSON value, and module to its settings. Every other public method reads or changes these
 * maps and the cached tree. Edits arrive through setConfigValue, updateGroupParameters, addRow and
 * removeRow, and their ids encode a scalar or array prefix, the group, subgroup or array id, a row
 * index and the item id. Two maps keyed by class translate between model and JSON types in each
 * direction.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.common.config.BaseConfigValue;
import com.alterel.tm.common.config.BaseScalarConfigValue;
import com.alterel.tm.common.config.ConfigSetArray;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.ConfigurationException;
import com.alterel.tm.common.config.EnumStringConfigValue;
import com.alterel.tm.common.config.FileConfigValue;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.config.StringConfigValue;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.web.I18n;
import com.alterel.tm.kdh.web.model.config.BaseConfigValueJSON;
import com.alterel.tm.kdh.web.model.config.BaseScalarConfigValueJSON;
import com.alterel.tm.kdh.web.model.config.ConfigError;
import com.alterel.tm.kdh.web.model.config.ConfigSetArrayJSON;
import com.alterel.tm.kdh.web.model.config.ConfigSetSubgroupJSON;
import com.alterel.tm.kdh.web.model.config.ConfigSettingsGroupJSON;
import com.alterel.tm.kdh.web.model.config.EnumStringConfigValueJSON;
import com.alterel.tm.kdh.web.model.config.FileConfigValueJSON;
import com.alterel.tm.kdh.web.model.config.IntConfigValueJSON;
import com.alterel.tm.kdh.web.model.config.StringConfigValueJSON;
import com.alterel.tm.kdh.web.service.ConfigurationService;
import com.alterel.tm.kdh.web.service.UserService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConfigurationServiceImpl implements ConfigurationService {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

	/**
	 * Converters from a model value class to its JSON form. Lookups match either the exact class
	 * or any entry whose class is assignable from the value's class, in HashMap order.
	 */
	private Map<Class<? extends BaseConfigValue>, ConfigValueClassConverter> configValuesConverters;
	/**
	 * Parsers from submitted text into a model value, keyed by the scalar model class they handle.
	 */
	private Map<Class<? extends BaseConfigValue>, ScalarValueSetter> scalarValueSetters;

	/**
	 * Scalar ids look like param_scalar_<subgroup id>.<item id> and array cell ids like
	 * param_array_<array id>.<row>.<column item id>; updateGroupParameters tells the two kinds
	 * apart by these prefixes.
	 */
	private static final String SCALAR_PARAMETER_PREFIX = "param_scalar_";
	private static final String ARRAY_PARAMETER_PREFIX = "param_array_";

	private static final String HSM_CONFIG_GROUP = "config.group.hsm";
	/**
	 * Compared with a module's simple class name in updateGroupParameters to find the module whose
	 * LMK cells are validated before its settings are applied.
	 */
	private static final String HSM_CONFIG_LMK_CONFIG_CLASS_NAME = "SecurityServiceImpl";

	/**
	 * Supplies the current user, whose role privileges decide whether a value is rendered
	 * disabled.
	 */
	@Autowired
	private UserService userService;
	/**
	 * Reports key block support, which changes both the HSM values shown and the LMK cells
	 * validated on save.
	 */
	@Autowired
	@Qualifier("WebAppFeatures")
	private AppFeatureService appFeatureService;
	@Autowired
	private List<ConfigurableModule> configurableModules;
	/**
	 * Validates a changed LMK cell before the HSM settings are applied.
	 */
	@Autowired
	private SecurityService securityService;

	/**
	 * Cache for configuration groups
	 */
	private List<ConfigSettingsGroupJSON> configGroups;
	/**
	 * Maps each parameter id to the model object that edits are written into. Arrays are keyed by
	 * their unprefixed id, while array cells and subgroup scalars use prefixed ids. The map stays
	 * null until getConfigGroups first rebuilds it.
	 */
	private Map<String, BaseConfigValue> configValues;
	/**
	 * JSON mirror of each converted scalar, updated by setConfigValue so the cached tree shows
	 * values accepted by the model.
	 */
	private Map<String, BaseScalarConfigValueJSON<?>> configValuesJSON;
	/**
	 * Holds each module's settings object as it was read at build time; updateGroupParameters
	 * hands each one back to its module.
	 */
	private Map<ConfigurableModule, ConfigSettings> moduleConfigs;

	/**
	 * Modules with this component name are left out of the tree.
	 */
	private static final String MODULE_SERVER = "com.alterel.tm.server";
	private static final String MODULE_KDH = "com.alterel.tm.kdh";

	/**
	 * Both lookup maps are filled here, before injection, because convert, addRow, removeRow and
	 * setValue rely on them.
	 */
	public ConfigurationServiceImpl() {
		initConfigValuesConverters();
		initScalarValueSetters();
	}

	/**
	 * Rebuilds only when the cache is empty or clean is true; otherwise it returns the same list
	 * instance, including any edits made to it since. A rebuild replaces all three maps, so ids
	 * registered by earlier addRow calls are dropped.
	 */
	public List<ConfigSettingsGroupJSON> getConfigGroups(boolean clean) {
		if (CollectionUtils.isEmpty(configGroups) || clean) {
			configValues = new HashMap<String, BaseConfigValue>();
			moduleConfigs = new HashMap<ConfigurableModule, ConfigSettings>();
			configValuesJSON = new HashMap<String, BaseScalarConfigValueJSON<?>>();

			Map<String, ConfigSettingsGroupJSON> groups = new HashMap<String, ConfigSettingsGroupJSON>();

			//add config groups from all config modules
			for (ConfigurableModule configurableModule : configurableModules) {
				// Modules whose component name equals MODULE_SERVER are skipped; every other
				// module, MODULE_KDH included, is processed.
				if (!configurableModule.getComponentName().equals(MODULE_KDH)
						&& configurableModule.getComponentName().equals(MODULE_SERVER)) {//skip server module
					continue;
				}
				ConfigSettings configSettings = configurableModule.getConfigSettings();
				//keep only the variant LMK for HSM without KeyBlock support
				if (!appFeatureService.isKeyBlockSupported() && HSM_CONFIG_GROUP.equals(configSettings.getGroupId())
						&& "SecurityConfig".equals(configSettings.getClass().getSimpleName())) {
					// Without key block support, if any value has id hsm.lmk, the first item's
					// value list is cleared and refilled with one IntConfigValue taken from its
					// first position, retitled config.hsm.lmk. This happens before conversion, so
					// the JSON tree shows only that value.
					List<BaseScalarConfigValue<?>> values = ((ConfigSetSubgroup) configSettings.getItems().get(0)).getValues();
					IntConfigValue intConfigValue = null;
					for (BaseScalarConfigValue<?> value : values) {
						if ("hsm.lmk".equals(value.getItemId())) {
							intConfigValue = (IntConfigValue) ((ConfigSetSubgroup) configSettings.getItems().get(0)).getValues().get(0);
							intConfigValue.setTitle("config.hsm.lmk");
						}

					}
					// When no hsm.lmk item exists, the subgroup's list is left as it is.
					if (intConfigValue != null) {
						values.clear();
						values.add(intConfigValue);
					}
				}

				// The group id becomes the id prefix of every item converted below; for example,
				// subgroup s in group config.group.hsm gets id config.group.hsm.s.
				String groupId = configSettings.getGroupId();
				String parentGroupId = configSettings.getParentGroupId();
				//check if group already added
				if (!groups.containsKey(groupId)) {
					// The first module for a group supplies its translated title and parent. Later
					// modules with the same group id only add items and can switch requireRestart
					// on, never off.
					groups.put(groupId, new ConfigSettingsGroupJSON(groupId, configurableModule.getTranslation(groupId, LocaleContextHolder.getLocale()), parentGroupId, configSettings.requiresRestart(), new ArrayList<BaseConfigValueJSON>()));
				} else if (configSettings.requiresRestart()) {
					groups.get(groupId).setRequireRestart(configSettings.requiresRestart());
				}
				// Kept so updateGroupParameters can push the edited settings back to this module.
				moduleConfigs.put(configurableModule, configSettings);

				for (BaseConfigValue baseConfigValue : configSettings.getItems()) {
					// Conversion also fills configValues and configValuesJSON as a side effect,
					// which is what makes the ids usable by the update methods.
					BaseConfigValueJSON baseConfigValueJSON = convert(baseConfigValue, groupId, LocaleContextHolder.getLocale(), configValues);
					groups.get(groupId).addItem(baseConfigValueJSON);
				}

				//add parent group as dummy one
				if (parentGroupId != null && !groups.containsKey(parentGroupId)) {
					// A parent not yet seen gets a placeholder with no parent, no restart flag and
					// a null items list, so it becomes a root. If a module later declares that
					// group, the containsKey check above keeps the placeholder.
					groups.put(parentGroupId, new ConfigSettingsGroupJSON(parentGroupId, configurableModule.getTranslation(parentGroupId, LocaleContextHolder.getLocale()), null, false, null));
				}
			}
			// convert list to tree structure

			//1. find children
			List<String> keysForRemoving = new ArrayList<String>();
			// Each group with a parent is attached to it, and the parent is present because it was
			// added as a placeholder when its child was met. Deeper levels also work, since every
			// group stays in the map until all links are made. Siblings are attached in HashMap
			// order, so their order is not defined.
			for (Map.Entry<String, ConfigSettingsGroupJSON> entry : groups.entrySet()) {
				if (entry.getValue().getParentGroupId() != null) {
					groups.get(entry.getValue().getParentGroupId()).addChildGroup(entry.getValue());
					keysForRemoving.add(entry.getKey());
				}
			}

			//2. remove children from root
			for (String groupId : keysForRemoving) {
				// Removal happens after the loop because removing entries while iterating entrySet
				// would throw ConcurrentModificationException.
				groups.remove(groupId);
			}

			configGroups = new ArrayList<ConfigSettingsGroupJSON>(groups.values());
			// Merging runs on the finished tree, so subgroups contributed by different modules
			// under one group become one.
			collapseSubgroups(configGroups);
		}
		return configGroups;
	}

	/**
	 * Collapse configValue subgroups having same name to one subgroup, moving values into first subgroup.
	 *
	 * @param groups configuration groups (nested or not)
	 */
	private void collapseSubgroups(List<ConfigSettingsGroupJSON> groups) {
		// Children are handled first, depth first. Within one group, subgroups with the same item
		// id are merged into the first one in item order; for example, items [s(a), i, s(b)]
		// become [s(a, b), i].
		for (ConfigSettingsGroupJSON group : groups) {
			if (!CollectionUtils.isEmpty(group.getChildGroups())) {
				collapseSubgroups(group.getChildGroups());
			}
			if (!CollectionUtils.isEmpty(group.getItems())) {
				Map<String, ConfigSetSubgroupJSON> subgroups = new HashMap<String, ConfigSetSubgroupJSON>();
				List<ConfigSetSubgroupJSON> forRemoving = new ArrayList<ConfigSetSubgroupJSON>();
				for (BaseConfigValueJSON baseConfigValue : group.getItems()) {
					// Only subgroup items take part; scalars and arrays at group level stay in
					// place.
					if (baseConfigValue.getClass().isAssignableFrom(ConfigSetSubgroupJSON.class)) {
						ConfigSetSubgroupJSON subgroup = (ConfigSetSubgroupJSON) baseConfigValue;
						if (subgroups.containsKey(subgroup.getItemId())) {
							subgroups.get(subgroup.getItemId()).getValues().addAll(subgroup.getValues());
							forRemoving.add(subgroup);
						} else {
							subgroups.put(subgroup.getItemId(), subgroup);
						}
					}
				}
				// Duplicates are removed only after the scan, so the items list is not changed
				// while it is being iterated.
				for (ConfigSetSubgroupJSON subgroup : forRemoving) {
					group.getItems().remove(subgroup);
				}
			}
		}
	}

	/**
	 * Validates and stores one value in the model, then mirrors it into the JSON cache;
	 * getConfigGroups must have run first. It returns this id's ConfigError on failure and null
	 * otherwise, including when the id is unknown or names an array.
	 */
	public @Override
	ConfigError setConfigValue(String componentId, String newValue) {
		ConfigError configError = null;

		if (configValues.containsKey(componentId)) {
			BaseConfigValue baseConfigValue = configValues.get(componentId);
			if (BaseScalarConfigValue.class.isAssignableFrom(baseConfigValue.getClass())) {
				Map<String, ConfigError> errors = new HashMap<String, ConfigError>();
				setValue(baseConfigValue, newValue, componentId, errors);
				if (!errors.isEmpty()) {
					// A value conflict records errors under both ids; only the error for
					// componentId is returned.
					configError = errors.get(componentId);
				}
			}
		}

		if (configError != null) {
			return configError;
		} else {
			// The JSON mirror is updated only when the model accepted the value, so the cached
			// tree stays in step with the model.
			if (configValuesJSON.containsKey(componentId)) {
				BaseScalarConfigValueJSON<?> baseConfigValue = configValuesJSON.get(componentId);
				if (baseConfigValue instanceof EnumStringConfigValueJSON) {
					EnumStringConfigValueJSON enumStringConfigValue = (EnumStringConfigValueJSON) baseConfigValue;
					enumStringConfigValue.setValue(newValue);
				} else if (baseConfigValue instanceof FileConfigValueJSON) {
					FileConfigValueJSON fileConfigValue = (FileConfigValueJSON) baseConfigValue;
					fileConfigValue.setValue(newValue);
				} else if (baseConfigValue instanceof IntConfigValueJSON) {
					IntConfigValueJSON configValueJSON = (IntConfigValueJSON) baseConfigValue;
					//blank param received. Clear configValue
					if (StringUtils.isBlank(newValue)) {
						configValueJSON.setValue(null);
					} else {
						// Text that Integer.parseInt rejects is only logged, and the JSON value
						// keeps its previous content.
						try {
							configValueJSON.setValue(Integer.parseInt(newValue));
						} catch (NumberFormatException e) {
							logger.warn(e.getMessage(), e);
						}
					}
				} else if (baseConfigValue instanceof StringConfigValueJSON) {
					StringConfigValueJSON configValueJSON = (StringConfigValueJSON) baseConfigValue;
					configValueJSON.setValue(newValue);
				}
			}
		}

		return null;
	}

	/**
	 * Appends an empty row to the model array keyed by itemId, converts its cells and appends them
	 * to the matching array in the cached tree. For example, array g.tbl with two rows gets row
	 * index 2, so cell port is registered as param_array_g.tbl.2.port. An id that is not an array
	 * throws IllegalArgumentException.
	 */
	public void addRow(String itemId) {
		BaseConfigValue arrayConfig = configValues.get(itemId);
		if (!(arrayConfig instanceof ConfigSetArray)) {
			throw new IllegalArgumentException(String.format("Bad config id. Can't add row to '%s'.", itemId));
		}
		List<BaseScalarConfigValue<?>> newRow = ((ConfigSetArray) arrayConfig).add();
		// The new row is last, so its index is size minus one.
		int order = ((ConfigSetArray) arrayConfig).size() - 1;
		List<BaseScalarConfigValueJSON<?>> newRowJSON = new ArrayList<BaseScalarConfigValueJSON<?>>();
		for (BaseConfigValue baseConfigValue : newRow) {
			// Each converter whose registered class is assignable from the cell's class adds one
			// entry, and the converter also registers the cell id in configValues and
			// configValuesJSON.
			for (Map.Entry<Class<? extends BaseConfigValue>, ConfigValueClassConverter> entry : configValuesConverters.entrySet()) {
				if (entry.getKey().isAssignableFrom(baseConfigValue.getClass())) {
					newRowJSON.add((BaseScalarConfigValueJSON<?>) entry.getValue().convert(baseConfigValue, itemId + "." + order, ARRAY_PARAMETER_PREFIX, LocaleContextHolder.getLocale(), configValues));
				}
			}
		}

		pasteNewArrayValues(itemId, configGroups, newRowJSON);
	}

	/**
	 * Writes all submitted values into the model, then applies module settings only when no
	 * parameter failed. Values accepted before a failure stay in the in-memory model even though
	 * nothing is applied. Returns the error map, or null when it is empty.
	 */
	public Map<String, ConfigError> updateGroupParameters(Map<String, String> parameterMap) {
		Map<String, ConfigError> errors;
		errors = new HashMap<String, ConfigError>();

		Map<String, String> arrayParameters = new HashMap<String, String>();
		for (Map.Entry<String, String> parameterEntry : parameterMap.entrySet()) {
			if (parameterEntry.getKey().startsWith(SCALAR_PARAMETER_PREFIX)) {
				// An unknown scalar id gives a null lookup, which setScalarParameterValue rejects
				// with an IllegalArgumentException that nothing here catches.
				setValue(configValues.get(parameterEntry.getKey()), parameterEntry.getValue(), parameterEntry.getKey(), errors);
			} else if (parameterEntry.getKey().startsWith(ARRAY_PARAMETER_PREFIX)) {
				// Array cells are gathered and applied together so each table can be resized to
				// the number of rows submitted.
				arrayParameters.put(parameterEntry.getKey(), parameterEntry.getValue());
			}
		}

		if (!arrayParameters.isEmpty()) {
			setArraysParameters(configValues, arrayParameters, errors);
		}

		if (errors.isEmpty()) {
			//apply settings to each config module
			for (Map.Entry<ConfigurableModule, ConfigSettings> entry : moduleConfigs.entrySet()) {
				boolean saveProps = true;
				if (HSM_CONFIG_GROUP.equals(entry.getValue().getGroupId())
						&& HSM_CONFIG_LMK_CONFIG_CLASS_NAME.equals(entry.getKey().getClass().getSimpleName())) {
					// The LMK values sit in the first subgroup of the HSM group. The module is
					// cast to SecurityService to read the cells in use now, which are compared
					// with the edited ones.
					int oldVariantLmk = ((SecurityService) entry.getKey()).getLmkId();
					int newVariantLmk = (Integer) ((IntConfigValue) (((ConfigSetSubgroup) entry.getValue().getItems().get(0)).getConfigItem("hsm.lmk"))).getValue();

					// The key block cell is read only with key block support, matching the
					// trimming done in getConfigGroups.
					if (appFeatureService.isKeyBlockSupported()) {
						int newKeyBlockLmk = (Integer) ((IntConfigValue) (((ConfigSetSubgroup) entry.getValue().getItems().get(0)).getConfigItem("hsm.lmk.keyblock"))).getValue();
						int oldKeyBlockLmk = ((SecurityService) entry.getKey()).getKeyBlockLmkId();

						// An unchanged cell skips validation. A failure is logged, recorded as an
						// error and blocks applying this module only; other modules in the loop
						// are still applied, and the method then returns a non-null map.
						if (oldKeyBlockLmk != newKeyBlockLmk) {
							try {
								securityService.validateLmkCell(newKeyBlockLmk, LMKKeyFormat.KEYBLOCK);
							} catch (Exception e) {
								logger.warn(e.getMessage(), e);
								// The key is built in the scalar id format with the subgroup id
								// equal to the group id, giving
								// param_scalar_config.group.hsm.config.group.hsm.hsm.lmk.keyblock,
								// so the error is attached to that field.
								errors.put(SCALAR_PARAMETER_PREFIX + HSM_CONFIG_GROUP + "." + HSM_CONFIG_GROUP + ".hsm.lmk.keyblock",
										new ConfigError(String.format("HSM KeyBlock Lmk cell=[%s] error=[%s]", newKeyBlockLmk, e.getMessage()), String.valueOf(newKeyBlockLmk)));
								saveProps = false;
							}
						}
					}
					if (oldVariantLmk != newVariantLmk) {
						try {
							securityService.validateLmkCell(newVariantLmk, LMKKeyFormat.VARIANT);
						} catch (Exception e) {
							logger.warn(e.getMessage(), e);
							// The variant cell uses the same id scheme, ending in .hsm.lmk.
							errors.put(SCALAR_PARAMETER_PREFIX + HSM_CONFIG_GROUP + "." + HSM_CONFIG_GROUP + ".hsm.lmk",
									new ConfigError(String.format("HSM Variant Lmk cell=[%s] error=[%s]", newVariantLmk, e.getMessage()), String.valueOf(newVariantLmk)));
							saveProps = false;
						}
					}
				}
				if (saveProps) {
					// Modules outside the HSM check always reach this call once all parameters
					// were accepted.
					entry.getKey().applyConfigSettings(entry.getValue());
				}
			}
		}

		return !errors.isEmpty() ?
				errors :
				null;
	}

	/**
	 * Deletes one row from the model array and rebuilds all its cell ids, because rows after the
	 * deleted one move down by one index. For example, deleting row 1 of three turns the old row 2
	 * cells from g.tbl.2.x into g.tbl.1.x.
	 */
	public void removeRow(String itemId, int itemIndex) {
		BaseConfigValue arrayConfig = configValues.get(itemId);
		if (!(arrayConfig instanceof ConfigSetArray)) {
			throw new IllegalArgumentException(String.format("Bad config id. Can't remove row from '%s'.", itemId));
		}
		ConfigSetArray configSetArray = (ConfigSetArray) arrayConfig;
		configSetArray.delete(itemIndex);

		//rebuild configValues content for the whole array
		List<String> forRemove = new ArrayList<String>();
		for (Map.Entry<String, BaseConfigValue> entry : configValues.entrySet()) {
			// Every cell id of this array is dropped before re-registration, so ids of the
			// vanished last index do not linger in configValues.
			if (entry.getKey().startsWith(ARRAY_PARAMETER_PREFIX + itemId + ".")) {
				forRemove.add(entry.getKey());
			}
		}
		for (String key : forRemove) {
			configValues.remove(key);
		}
		// The array's own key has no prefix and is untouched by the removal above; this put keeps
		// it mapped to the same object.
		configValues.put(itemId, configSetArray);

		List<List<BaseScalarConfigValueJSON<?>>> values = new ArrayList<List<BaseScalarConfigValueJSON<?>>>();
		// Each remaining row is converted again with its new index, and the converters register
		// each cell id afresh.
		for (int i = 0; i < configSetArray.size(); i++) {
			List<BaseScalarConfigValueJSON<?>> row = new ArrayList<BaseScalarConfigValueJSON<?>>();
			List<BaseScalarConfigValue<?>> baseConfigValues = configSetArray.get(i);
			for (BaseScalarConfigValue<?> baseScalarConfigValue : baseConfigValues) {
				for (Map.Entry<Class<? extends BaseConfigValue>, ConfigValueClassConverter> entry : configValuesConverters.entrySet()) {
					if (entry.getKey().isAssignableFrom(baseScalarConfigValue.getClass())) {
						row.add((BaseScalarConfigValueJSON<?>) entry.getValue().convert(baseScalarConfigValue, itemId + "." + i, ARRAY_PARAMETER_PREFIX, LocaleContextHolder.getLocale(), configValues));
					}
				}

			}
			values.add(row);
		}
		// Replaces all rows of the matching array in the cached tree with the rebuilt ones.
		setNewArrayValues(itemId, configGroups, values);
	}

	/**
	 * Walks the cached tree for the array JSON whose id equals itemId and swaps in the given rows,
	 * returning from the current level at the first match.
	 */
	private void setNewArrayValues(String itemId, List<ConfigSettingsGroupJSON> settingGroups, List<List<BaseScalarConfigValueJSON<?>>> newValues) {
		for (ConfigSettingsGroupJSON configGroup : settingGroups) {
			if (configGroup.getItems() != null) {
				for (BaseConfigValueJSON configValue : configGroup.getItems()) {
					if (configValue.getType() == BaseConfigValueJSON.Type.array && itemId.equals(configValue.getItemId())) {
						ConfigSetArrayJSON arrayConfigValue = (ConfigSetArrayJSON) configValue;
						arrayConfigValue.setValues(newValues);
						return;
					} else if (configGroup.getChildGroups() != null) {
						setNewArrayValues(itemId, configGroup.getChildGroups(), newValues);
					}
				}
			}
		}
	}

	/**
	 * Scans a group's items before its child groups, appends the row to the first array with a
	 * matching id, and returns from the current level.
	 */
	private void pasteNewArrayValues(String itemId, List<ConfigSettingsGroupJSON> settingGroups, List<BaseScalarConfigValueJSON<?>> newRowJSON) {
		for (ConfigSettingsGroupJSON configGroup : settingGroups) {
			if (configGroup.getItems() != null) {
				for (BaseConfigValueJSON configValue : configGroup.getItems()) {
					if (configValue.getType() == BaseConfigValueJSON.Type.array && itemId.equals(configValue.getItemId())) {
						ConfigSetArrayJSON arrayConfigValue = (ConfigSetArrayJSON) configValue;
						arrayConfigValue.getValues().add(newRowJSON);
						return;
					}
				}
			}
			if (configGroup.getChildGroups() != null) {
				pasteNewArrayValues(itemId, configGroup.getChildGroups(), newRowJSON);
			}
		}
	}

	/**
	 * Each setter turns the submitted text into the type its model class expects and calls the
	 * model's setter. A ConfigurationException thrown there reaches setValue, which turns it into
	 * a ConfigError.
	 */
	private void initScalarValueSetters() {
		this.scalarValueSetters = new HashMap<Class<? extends BaseConfigValue>, ScalarValueSetter>();
		this.scalarValueSetters.put(
				EnumStringConfigValue.class,
				new ScalarValueSetter() {
					public void setValue(BaseConfigValue baseConfigValue, String value) {
						EnumStringConfigValue configValue = (EnumStringConfigValue) baseConfigValue;
						configValue.setValue(value);
					}
				}
		);
		this.scalarValueSetters.put(
				FileConfigValue.class,
				new ScalarValueSetter() {
					public void setValue(BaseConfigValue baseConfigValue, String value) throws ConfigurationException {
						FileConfigValue configValue = (FileConfigValue) baseConfigValue;
						// The text is only wrapped as a File; any checks on it happen inside
						// FileConfigValue.setValue.
						configValue.setValue(new File(value));
					}
				}
		);
		this.scalarValueSetters.put(
				IntConfigValue.class,
				new ScalarValueSetter() {
					public void setValue(BaseConfigValue baseConfigValue, String value) throws ConfigurationException {
						IntConfigValue configValue = (IntConfigValue) baseConfigValue;
						int intValue = 0;
						// Text that is not a whole number, blank included, stores null; for
						// example, "12" stores 12 and "12a" stores null. A ConfigurationException
						// from setValue(12) still propagates.
						try {
							intValue = Integer.parseInt(value);
							configValue.setValue(intValue);
						} catch (NumberFormatException e) {
							configValue.setValue(null);
						}
					}
				}
		);
		this.scalarValueSetters.put(
				StringConfigValue.class,
				new ScalarValueSetter() {
					public void setValue(BaseConfigValue baseConfigValue, String value) throws ConfigurationException {
						StringConfigValue configValue = (StringConfigValue) baseConfigValue;
						configValue.setValue(value);
					}
				}
		);
	}

	/**
	 * Sets arrays parameters
	 *
	 * @param configValues Map of the context parameters
	 * @param parameters   Map of modified arrays parameters
	 * @param errors       Map to collect errors raised while setting parameters
	 */
	private void setArraysParameters(Map<String, BaseConfigValue> configValues, Map<String, String> parameters, Map<String, ConfigError> errors) {
		// The first pass groups parameters by array. The table id is the key with the prefix and
		// the trailing row and column parts removed; for example, param_array_g.tbl.2.port gives
		// g.tbl.
		Map<ConfigSetArray, Map<String, String>> valuesTable = new HashMap<ConfigSetArray, Map<String, String>>();

		for (Map.Entry<String, String> parameterEntry : parameters.entrySet()) {
			// The greedy (.+) backtracks to the last .digits. segment. A key that does not match
			// stays unchanged, misses the lookup and raises IllegalArgumentException.
			String tableId = parameterEntry.getKey().replaceAll(ARRAY_PARAMETER_PREFIX + "(.+)\\.\\d+\\..+", "$1");
			BaseConfigValue baseConfigValue = configValues.get(tableId);
			if (!(baseConfigValue instanceof ConfigSetArray)) {
				throw new IllegalArgumentException("baseConfigValue should be ConfigSetArray.");
			}
			ConfigSetArray configSetArray = (ConfigSetArray) baseConfigValue;
			if (!valuesTable.containsKey(configSetArray)) {
				valuesTable.put(configSetArray, new HashMap<String, String>());
			}
			valuesTable.get(configSetArray).put(parameterEntry.getKey(), parameterEntry.getValue());
		}

		for (Map.Entry<ConfigSetArray, Map<String, String>> tableEntry : valuesTable.entrySet()) {
			final ConfigSetArray configSetArray = tableEntry.getKey();

			// Keeps each value with the exact key the client sent, so errors are reported under
			// that key even after rows are renumbered.
			class OldIndexValuePair {
				private String oldIndex;
				private String value;

				OldIndexValuePair(String oldIndex, String value) {
					this.oldIndex = oldIndex;
					this.value = value;
				}
			}

			// a row is a map of: key=itemId, value=(oldIndex, value)
			List<Map<String, OldIndexValuePair>> orderedValues = new ArrayList<Map<String, OldIndexValuePair>>();
			for (Map.Entry<String, String> keyValue : tableEntry.getValue().entrySet()) {
				// The row index is the last numeric segment before the final word segment, and the
				// column id is that final segment; for param_array_g.tbl.2.port they are 2 and
				// port. Column ids therefore contain no dots, and a key that fails to match makes
				// parseInt throw NumberFormatException.
				int rowId = Integer.parseInt(keyValue.getKey().
						replaceAll(ARRAY_PARAMETER_PREFIX + "[\\w\\._\\-]+\\.(\\d+)\\.\\w+", "$1"));
				String key = keyValue.getKey().replaceAll(ARRAY_PARAMETER_PREFIX + "[\\w\\._\\-]+\\.\\d+\\.(\\w+)", "$1");
				// The list is padded with nulls so rows can be placed by index in whatever order
				// the map yields them; indexes never submitted stay null.
				while (rowId >= orderedValues.size()) {
					orderedValues.add(null);
				}
				if (orderedValues.get(rowId) == null) {
					orderedValues.set(rowId, new HashMap<String, OldIndexValuePair>());
				}
				orderedValues.get(rowId).put(key, new OldIndexValuePair(keyValue.getKey(), keyValue.getValue()));
			}

			// synchronize modified table and original. Table size depends on "number of modified rows".
			// But always add + delete action at position after last row.
			orderedValues.removeAll(Collections.singleton(null));

			//delete all rows up to we have a proper number of rows
			while (configSetArray.size() > orderedValues.size()) {
				// After the nulls are removed, the submitted rows are compacted: rows 0 and 2 give
				// a list of size 2, a three-row model loses its last row, and submitted row 2
				// fills model row 1. Rows are only ever deleted from or added at the end.
				configSetArray.delete(configSetArray.size() - 1);
			}
			//add rows up to we have a proper number of rows
			while (configSetArray.size() < orderedValues.size()) {
				configSetArray.add();
			}

			// set table values to given rows
			for (int i = 0; i < orderedValues.size(); i++) {
				// Values are written by compacted position, and each model cell is looked up by
				// its item id in the submitted row.
				Map<String, OldIndexValuePair> rowParameters = orderedValues.get(i);
				for (BaseScalarConfigValue<?> configValue : configSetArray.get(i)) {
					OldIndexValuePair pair = rowParameters.get(configValue.getItemId());
					setValue(configValue, pair.value, pair.oldIndex, errors);
				}
			}
		}
	}

	/**
	 * Maps each ConfigurationException subtype to a localized ConfigError under itemId, carrying
	 * the rejected text. The subtype catches must come before the general one. Any other
	 * exception, such as the IllegalArgumentException from setScalarParameterValue, propagates.
	 */
	private void setValue(BaseConfigValue configValue, String value, String itemId, Map<String, ConfigError> errors) {
		try {
			setScalarParameterValue(configValue, value);
		} catch (ConfigurationException.FileNotExistsException e) {
			logger.warn(e.getMessage(), e);
			errors.put(itemId, new ConfigError(I18n.getString("exceptions.configuration.file_not_found"), value));
		} catch (ConfigurationException.MaxLengthException e) {
			logger.warn(e.getMessage(), e);
			errors.put(itemId, new ConfigError(I18n.getFormattedString("exceptions.configuration.max_length_exceeded",
					e.getSource().getMaxLength()), value));
		} catch (ConfigurationException.NotInRangeException e) {
			logger.warn(e.getMessage(), e);
			errors.put(itemId, new ConfigError(I18n.getFormattedString("exceptions.configuration.not_in_range",
					e.getSource().getMinValue(), e.getSource().getMaxValue()), value));
		} catch (ConfigurationException.PatternException e) {
			logger.warn(e.getMessage(), e);
			errors.put(itemId, new ConfigError(I18n.getFormattedString("exceptions.configuration.pattern",
					e.getSource().getPattern()), value));
		} catch (ConfigurationException.ValueConflictException e) {
			logger.warn(e.getMessage(), e);
			// The conflicting partner is found by identity among configValues. If several keys
			// point to it, the last one iterated wins; if none does, the partner error is stored
			// under a null key, which HashMap allows.
			String buddyId = null;
			for (Map.Entry<String, BaseConfigValue> entry : configValues.entrySet()) {
				if (entry.getValue() == e.getBuddy()) {
					buddyId = entry.getKey();
				}
			}
			// Each side's error names the other id so the client can mark both fields.
			errors.put(itemId, new ConfigError(I18n.getString("exceptions.configuration.value_conflict"), value, buddyId));
			errors.put(buddyId, new ConfigError(I18n.getString("exceptions.configuration.value_conflict"), value, itemId));
		} catch (ConfigurationException e) {
			logger.warn(e.getMessage(), e);
			errors.put(itemId, new ConfigError(I18n.getString("exceptions.configuration.general"), value));
		}
	}

	/**
	 * Sets the specified value to the given ConfigValue using the matching scalar value setter.
	 *
	 * @param baseConfigValue BaseConfigValue to set value
	 * @param value           New parameter value
	 * @throws ConfigurationException Configuration exception caused by wrong values
	 */
	private void setScalarParameterValue(BaseConfigValue baseConfigValue, String value) throws ConfigurationException {
		// Runs every setter whose key class is assignable from the value's class; a scalar type
		// with no setter is left unchanged without error. Null or non-scalar input throws
		// IllegalArgumentException.
		if (baseConfigValue instanceof BaseScalarConfigValue) {
			for (Map.Entry<Class<? extends BaseConfigValue>, ScalarValueSetter> entry : this.scalarValueSetters.entrySet()) {
				if (entry.getKey().isAssignableFrom(baseConfigValue.getClass())) {
					entry.getValue().setValue(baseConfigValue, value);
				}
			}
		} else {
			throw new IllegalArgumentException("baseConfigValue should be BaseScalarConfigValue");
		}
	}

	/**
	 * Converts specific configValue to general configValueJSONs structure recursively
	 *
	 * @param baseConfigValue ConfigValue to convert
	 * @param idPrefix        prefix that all nested itemIds will get
	 * @param configValues    all parameters will be stored here. Used later to find config working values.
	 * @return BaseConfigValueJSON json representation of baseConfigValue
	 */
	private BaseConfigValueJSON convert(BaseConfigValue baseConfigValue, String idPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
		// An exact class match passes SCALAR_PARAMETER_PREFIX. The hierarchy fallback takes the
		// first assignable converter in HashMap order and passes a null scalar prefix.
		if (configValuesConverters.containsKey(baseConfigValue.getClass())) {
			// first look up a converter by the exact object class
			return configValuesConverters.get(baseConfigValue.getClass()).convert(baseConfigValue, idPrefix, SCALAR_PARAMETER_PREFIX, locale, configValues);
		} else {
			// if not found, search by the object class hierarchy
			for (Map.Entry<Class<? extends BaseConfigValue>, ConfigValueClassConverter> entry : configValuesConverters.entrySet()) {
				if (entry.getKey().isAssignableFrom(baseConfigValue.getClass())) {
					return entry.getValue().convert(baseConfigValue, idPrefix, null, locale, configValues);
				}
			}
		}

		// A value type that no converter matches aborts the whole tree build.
		throw new IllegalArgumentException("I don't know how to convert this type of parameter " + baseConfigValue.getClass().getCanonicalName());
	}

	public void setConfigurableModules(List<ConfigurableModule> configurableModules) {
		// A replaced module list takes effect only on the next rebuild in getConfigGroups.
		this.configurableModules = configurableModules;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * Each scalar converter builds its id as scalar prefix, id prefix, a dot and item id; for
	 * example, param_scalar_, config.group.hsm.s and x give param_scalar_config.group.hsm.s.x.
	 * Texts are translated through the owning module, the model object goes into the configValues
	 * argument and the JSON into the configValuesJSON field.
	 */
	private void initConfigValuesConverters() {
		this.configValuesConverters = new HashMap<Class<? extends BaseConfigValue>, ConfigValueClassConverter>();
		configValuesConverters.put(
				EnumStringConfigValue.class,
				new ConfigValueClassConverter() {
					public EnumStringConfigValueJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
						EnumStringConfigValue configValue = (EnumStringConfigValue) baseConfigValue;
						String itemId = scalarPrefix + idPrefix + "." + configValue.getItemId();

						String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);
						String units = configValue.getUnits() != null ? configValue.getOwner().getTranslation(configValue.getUnits(), locale) : null;
						List<EnumStringConfigValueJSON.Value> values = new ArrayList<EnumStringConfigValueJSON.Value>();

						for (EnumStringConfigValue.Value value : configValue.getValues()) {
							values.add(new EnumStringConfigValueJSON.Value(value.getValue(), configValue.getOwner().getTranslation(value.getTitle(), locale)));
						}

						if (!configValues.containsKey(itemId)) {
							configValues.put(itemId, baseConfigValue);
						}

						// The enum converter always overwrites the entry, while the file, int and
						// string converters keep the first object registered for an id.
						configValues.put(itemId, baseConfigValue);
						EnumStringConfigValueJSON configValueJSON = new EnumStringConfigValueJSON(itemId, title, (String) configValue.getValue(), units, values, isDisabledConfigValue(configValue.getRequiredPrivileges()));
						configValuesJSON.put(itemId, configValueJSON);
						return configValueJSON;
					}
				}
		);
		configValuesConverters.put(
				FileConfigValue.class,
				new ConfigValueClassConverter() {
					public FileConfigValueJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
						FileConfigValue configValue = (FileConfigValue) baseConfigValue;
						String itemId = scalarPrefix + idPrefix + "." + configValue.getItemId();
						String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);
						if (!configValues.containsKey(itemId)) {
							configValues.put(itemId, baseConfigValue);
						}
						FileConfigValueJSON configValueJSON;
						try {
							// The canonical path is used when it can be resolved; an IOException
							// falls back to the plain path, so conversion does not fail on it.
							// File values carry no disabled flag.
							configValueJSON = new FileConfigValueJSON(itemId, title, configValue.getValue() != null ? configValue.getValue().getCanonicalPath() : null);
							configValuesJSON.put(itemId, configValueJSON);
							return configValueJSON;
						} catch (IOException e) {
							logger.warn(e.getMessage(), e);
							configValueJSON = new FileConfigValueJSON(itemId, title, configValue.getValue() != null ? configValue.getValue().getPath() : null);
							configValuesJSON.put(itemId, configValueJSON);
							return configValueJSON;
						}
					}
				}
		);
		configValuesConverters.put(
				IntConfigValue.class,
				new ConfigValueClassConverter() {
					public IntConfigValueJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
						IntConfigValue configValue = (IntConfigValue) baseConfigValue;
						String itemId = scalarPrefix + idPrefix + "." + configValue.getItemId();

						String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);
						String units = configValue.getUnits() != null ? configValue.getOwner().getTranslation(configValue.getUnits(), locale) : null;

						if (!configValues.containsKey(itemId)) {
							configValues.put(itemId, baseConfigValue);
						}
						// Decided from the current user's privileges at the time of conversion.
						boolean disabled = isDisabledConfigValue(configValue.getRequiredPrivileges());
						IntConfigValueJSON configValueJSON = new IntConfigValueJSON(itemId, title, (Integer) configValue.getValue(), units, configValue.getMaxValue(), configValue.getMinValue(), disabled);
						configValuesJSON.put(itemId, configValueJSON);
						return configValueJSON;
					}
				}
		);
		configValuesConverters.put(
				StringConfigValue.class,
				new ConfigValueClassConverter() {
					public StringConfigValueJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
						StringConfigValue configValue = (StringConfigValue) baseConfigValue;
						String itemId = scalarPrefix + idPrefix + "." + configValue.getItemId();

						String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);
						String units = configValue.getUnits() != null ? configValue.getOwner().getTranslation(configValue.getUnits(), locale) : null;

						if (!configValues.containsKey(itemId)) {
							configValues.put(itemId, baseConfigValue);
						}

						StringConfigValueJSON configValueJSON = new StringConfigValueJSON(itemId, title, (String) configValue.getValue(), units, configValue.getMaxLength(), configValue.getPattern(), isDisabledConfigValue(configValue.getRequiredPrivileges()));
						configValuesJSON.put(itemId, configValueJSON);
						return configValueJSON;
					}
				}
		);
		configValuesConverters.put(ConfigSetArray.class, new ConfigValueClassConverter() {
			public ConfigSetArrayJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
				ConfigSetArray configValue = (ConfigSetArray) baseConfigValue;
				// Array ids carry no scalar prefix, and the scalarPrefix argument is not used.
				// Cells are converted with prefix <array id>.<row> and ARRAY_PARAMETER_PREFIX, for
				// example param_array_g.tbl.0.port.
				String itemId = idPrefix + "." + configValue.getItemId();
				String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);
				List<String> titles = new ArrayList<String>();
				for (int i = 0; i < configValue.getColumnsCount(); i++) {
					titles.add(configValue.getOwner().getTranslation(configValue.getColumnTitle(i), locale));
				}

				// The array is always registered, replacing any earlier entry, so addRow and
				// removeRow find it by this id. The array JSON itself is not added to
				// configValuesJSON.
				configValues.put(itemId, configValue);
				List<List<BaseScalarConfigValueJSON<?>>> values = new ArrayList<List<BaseScalarConfigValueJSON<?>>>();
				for (int i = 0; i < configValue.size(); i++) {
					List<BaseScalarConfigValueJSON<?>> row = new ArrayList<BaseScalarConfigValueJSON<?>>();
					List<BaseScalarConfigValue<?>> baseConfigValues = configValue.get(i);
					for (BaseScalarConfigValue<?> baseScalarConfigValue : baseConfigValues) {
						for (Map.Entry<Class<? extends BaseConfigValue>, ConfigValueClassConverter> entry : configValuesConverters.entrySet()) {
							if (entry.getKey().isAssignableFrom(baseScalarConfigValue.getClass())) {
								row.add((BaseScalarConfigValueJSON<?>) entry.getValue().convert(baseScalarConfigValue, itemId + "." + i, ARRAY_PARAMETER_PREFIX, locale, configValues));
							}
						}
					}
					values.add(row);
				}
				return new ConfigSetArrayJSON(itemId, title, titles, values);
			}
		});
		configValuesConverters.put(ConfigSetSubgroup.class, new ConfigValueClassConverter() {
			public ConfigSetSubgroupJSON convert(BaseConfigValue baseConfigValue, String idPrefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues) {
				ConfigSetSubgroup configValue = (ConfigSetSubgroup) baseConfigValue;
				// The subgroup id serves only as a prefix; the subgroup is not registered in
				// configValues, only its scalars under param_scalar_ ids.
				String itemId = idPrefix + "." + configValue.getItemId();
				String title = configValue.getOwner().getTranslation(configValue.getTitle(), locale);

				List<BaseScalarConfigValueJSON<?>> values = new ArrayList<BaseScalarConfigValueJSON<?>>();
				for (BaseScalarConfigValue<?> baseScalarConfigValue : configValue.getValues()) {
					for (Map.Entry<Class<? extends BaseConfigValue>, ConfigValueClassConverter> entry : configValuesConverters.entrySet()) {
						if (entry.getKey().isAssignableFrom(baseScalarConfigValue.getClass())) {
							values.add((BaseScalarConfigValueJSON<?>) entry.getValue().convert(baseScalarConfigValue, itemId, SCALAR_PARAMETER_PREFIX, locale, configValues));
						}
					}
				}
				return new ConfigSetSubgroupJSON(itemId, title, values);
			}
		});
	}

	/**
	 * Checks if ConfigValueJSON should be disabled for current authorized user.
	 *
	 * @param requiredPrivileges separeted by ";" list of privileges ids to check.
	 * @return true if the current user has none of the required privileges.
	 */
	private boolean isDisabledConfigValue(String requiredPrivileges) {
		// An empty or null list leaves the value enabled. Codes are split on semicolons and the
		// value is enabled as soon as the role holds any one of them; for example, "A;B" with only
		// B held gives false. A failed user lookup disables the value. The flag is stored in the
		// cached JSON, so it reflects the user who was current when the cache was last built.
		if (!StringUtils.isEmpty(requiredPrivileges)) {
			Set<UserPrivilege> requiredPrivilegesSet = new HashSet<UserPrivilege>();
			for (String s : requiredPrivileges.split(";")) {
				requiredPrivilegesSet.add(UserPrivilege.fromCode(s));
			}
			User user;
			try {
				user = userService.getCurrentUser();
			} catch (SQLException e) {
				logger.warn(e.getMessage(), e);
				return true;
			}
			for (UserPrivilege privilege : user.getRole().getPrivileges()) {
				if (requiredPrivilegesSet.contains(privilege)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Defines interface for classes that provides converting of kdh-config module ConfigValue class C1-object into ConfigValueClassJSON class C2-object
	 */
	private interface ConfigValueClassConverter {
		/**
		 * Converts some config value representation to BaseConfigValueJSON representation
		 *
		 * @param baseConfigValue BaseScalarConfigValue parameter to be converted
		 * @param prefix          parameter html id prefix
		 * @param scalarPrefix    prefix for scalar parameter
		 * @param configValues    component modification map place
		 * @return BaseConfigValueJSON json
		 */
		BaseConfigValueJSON convert(BaseConfigValue baseConfigValue, String prefix, String scalarPrefix, Locale locale, Map<String, BaseConfigValue> configValues);
	}

	/**
	 * Defines interface for classes that provides logic for converting simple type values from String to expected Class
	 */
	private interface ScalarValueSetter {
		/**
		 * Converts String value to value corresponding to BaseScalarConfigValue class.
		 *
		 * @param baseConfigValue BaseConfigValue that should be filled with value
		 * @param value           new value to set
		 * @throws ConfigurationException ConfigurationException
		 */
		void setValue(BaseConfigValue baseConfigValue, String value) throws ConfigurationException;
	}

}
