package com.alterel.tm.dba.convertion;

import java.util.ArrayList;

/**
 * План трансформации бд
 *
 */
public class ConvertionPlan extends ArrayList<DatabaseConvertAction> {
    
}
