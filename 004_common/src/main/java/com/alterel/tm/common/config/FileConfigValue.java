/*
 * File-path configuration item with no default, stored in the file as an absolute path. In
 * directory mode setValue accepts an existing directory or a blank path; otherwise it accepts only
 * an existing path that is not a directory.
 */
package com.alterel.tm.common.config;

import java.io.File;

public class FileConfigValue extends BaseScalarConfigValue<File> {

    private boolean mustBeDirectory = false;

    public FileConfigValue(String itemId, String title, boolean mustBeDirectory) {
        super(itemId, title, null, (File)null);
        this.mustBeDirectory = mustBeDirectory;
    }

    public FileConfigValue(String itemId, String title) {
        super(itemId, title, null, (File)null);
    }

    public FileConfigValue(String itemId, String title, String requiredPrivileges) {
        super(itemId, title, null, (File)null, requiredPrivileges);
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#deserialize(java.lang.String)
     */
    @Override
    protected File deserialize(String v) {
        return v == null ? null : new File(v);
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#serialize(java.lang.Object)
     */
    @Override
    protected String serialize(File v) {
        // Relative paths are resolved against the working directory when saved, so the file always
        // holds an absolute path.
        return v.getAbsolutePath();
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#clone()
     */
    @Override
    public BaseScalarConfigValue<File> clone() {
        // The two-argument constructor resets mustBeDirectory and privileges, so both are copied
        // afterwards.
        FileConfigValue result = new FileConfigValue(getItemId(), getTitle());
        result.value = value;
        result.owner = owner;
        result.mustBeDirectory = mustBeDirectory;
        result.requiredPrivileges = requiredPrivileges;
        return result;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#setValue(java.lang.Object)
     */
    @Override
    public void setValue(File newValue) throws ConfigurationException {
        // Outside directory mode, a directory or a missing path both raise FileNotExistsException;
        // in directory mode this check is skipped.
        if((!mustBeDirectory && newValue.isDirectory()) || (!mustBeDirectory && !newValue.exists())) {
            throw new ConfigurationException.FileNotExistsException(this);
        }
        // A blank path is accepted in directory mode and stored as is.
        if(mustBeDirectory && !newValue.getPath().trim().isEmpty() && !newValue.isDirectory()) {
            throw new ConfigurationException.DirectoryNotExistsException(this);
        }
        super.setValue(newValue);
    }
}
