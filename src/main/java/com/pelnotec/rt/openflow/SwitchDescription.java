/*
 * Holds a switch's table configuration as nested maps. The outer map is keyed by table id, and
 * each value is a SwitchDescriptionData, a string-keyed map filled in one constructor call from a
 * table's id, name and collections of actions, match fields, set fields, instructions and next
 * tables. Entries go in through the package-private add, which reads the id back out of the data
 * under the "id" key, so the data must be built before it is added.
 */
package com.pelnotec.rt.openflow;

import java.util.Collection;
import java.util.HashMap;

public class SwitchDescription extends HashMap<Short,HashMap<String, Object>>{

    void add(SwitchDescriptionData data){
        // The cast holds because the constructor boxes its short id into a Short under this key;
        // adding a second table with the same id replaces the first, as with any HashMap put.
        this.put((Short)data.get(ID_KEY),data);
    }
    
    /**
     * The constructor writes every value under these names and add reads the id back under ID_KEY,
     * so renaming one changes the keys found in every built description.
     */
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String APPLY_ACTIONS_KEY = "applyActions";
    private static final String APPLY_ACTIONS_MISS_KEY = "applyActionsMiss";
    private static final String WRITE_ACTIONS_KEY = "writeActions";
    private static final String WRITE_ACTIONS_MISS_KEY = "writeActionsMiss";
    private static final String MATCH_FIELDS_KEY = "matchFields";
    private static final String MATCH_MASK_FIELDS_KEY = "matchMaskFields";
    private static final String WILDCARD_FIELDS_KEY = "wildcardFields";
    private static final String APPLY_SET_FIELDS_KEY = "applySetFields";
    private static final String APPLY_SET_FIELDS_MISS_KEY = "applySetFieldsMiss";
    private static final String WRITE_SET_FIELDS_KEY = "writeSetFields";
    private static final String WRITE_SET_FIELDS_MISS_KEY = "writeSetFieldsMiss";
    private static final String INSTRUCTIONS_KEY = "instructions";
    private static final String INSTRUCTIONS_MISS_KEY = "instructionsMiss";
    private static final String NEXT_TABLES_KEY = "nextTables";
    private static final String NEXT_TABLES_MISS_KEY = "nextTablesMiss";
    
    @SuppressWarnings("serial")
    public static class SwitchDescriptionData extends HashMap<String, Object>{
    
    /**
     * Each argument is stored as given, null included, and the map keeps references to the
     * caller's collections rather than copies, so later changes to those collections show through
     * in the description.
     */
    public SwitchDescriptionData(short id, String name,
            Collection<? extends Enum<?>> applyActions, 
            Collection<? extends Enum<?>> applyActionsMiss, 
            Collection<? extends Enum<?>> writeActions, 
            Collection<? extends Enum<?>> writeActionsMiss, 
            Collection<?> matchFields, 
            Collection<?> matchMaskFields, 
            Collection<?> wildcardFields, 
            Collection<?> applySetFields, 
            Collection<?> applySetFieldsMiss, 
            Collection<?> writeSetFields, 
            Collection<?> writeSetFieldsMiss,
            Collection<? extends Enum<?>> instructions, 
            Collection<? extends Enum<?>> instructionsMiss, 
            Collection<Short> nextTables, 
            Collection<Short> nextTablesMiss
            ) {
        this.put(ID_KEY, id);
        this.put(NAME_KEY, name);
        this.put(APPLY_ACTIONS_KEY, applyActions);
        this.put(APPLY_ACTIONS_MISS_KEY, applyActionsMiss);
        this.put(WRITE_ACTIONS_KEY, writeActions);
        this.put(WRITE_ACTIONS_MISS_KEY, writeActionsMiss);
        this.put(MATCH_FIELDS_KEY, matchFields);
        this.put(MATCH_MASK_FIELDS_KEY, matchMaskFields);
        this.put(WILDCARD_FIELDS_KEY, wildcardFields);
        this.put(APPLY_SET_FIELDS_KEY, applySetFields);
        this.put(APPLY_SET_FIELDS_MISS_KEY, applySetFieldsMiss);
        this.put(WRITE_SET_FIELDS_KEY, writeSetFields);
        this.put(WRITE_SET_FIELDS_MISS_KEY, writeSetFieldsMiss);
        this.put(INSTRUCTIONS_KEY, instructions);
        this.put(INSTRUCTIONS_MISS_KEY, instructionsMiss);
        this.put(NEXT_TABLES_KEY, nextTables);
        this.put(NEXT_TABLES_MISS_KEY, nextTablesMiss);
    }}}
