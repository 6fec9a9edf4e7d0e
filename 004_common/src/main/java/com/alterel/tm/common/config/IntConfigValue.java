/*
 * Integer configuration item with an inclusive range. Text from the file is parsed leniently,
 * falling back to the default on bad input. The range is enforced only when a value is assigned
 * through setValue, not when it is read.
 */
package com.alterel.tm.common.config;

public class IntConfigValue extends BaseScalarConfigValue<Integer> {
    
    private int maxValue;
    private int minValue;

    public IntConfigValue(String itemId, String title, String units, Integer defaultValue, int minValue, int maxValue) {
        super(itemId, title, units, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public IntConfigValue(String itemId, String title, String units, Integer defaultValue, int minValue, int maxValue, String requiredPrivileges) {
        super(itemId, title, units, defaultValue, requiredPrivileges);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }
    
    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#deserialize(java.lang.String)
     */
    @Override
    protected Integer deserialize(String value) {
        try {
            // A non-numeric entry such as "abc" throws NumberFormatException, which is an
            // IllegalArgumentException, so the default is used instead, possibly null.
            return Integer.parseInt(value);
        } catch (IllegalArgumentException e) {
            return getDefaultValue();
        }
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#serialize(java.lang.Object)
     */
    @Override
    protected String serialize(Integer value) {
        return value.toString();
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#clone()
     */
    @Override
    public BaseScalarConfigValue<Integer> clone() {
        // Limits, default and privileges are copied through the constructor; value and owner are
        // set afterwards.
        IntConfigValue result = new IntConfigValue(getItemId(), getTitle(), getUnits(), getDefaultValue(), minValue, maxValue, getRequiredPrivileges());
        result.value = value;
        result.owner = owner;
        return result;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseScalarConfigValue#setValue(java.lang.Object)
     */
    @Override
    public void setValue(Integer newValue) throws ConfigurationException {
        // Bounds are inclusive: with minimum 1 and maximum 10, the values 1 and 10 pass while 0,
        // 11 and null throw.
        if(newValue == null || newValue > maxValue || newValue < minValue) {
            throw new ConfigurationException.NotInRangeException(this);
        }
        super.setValue(newValue);
    }
}
