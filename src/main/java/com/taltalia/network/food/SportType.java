/*
 * Holds one row of sport_types, an id and a name, as read by getSportTypes; neither value can
 * change.
 */
package com.taltalia.network.food;

public class SportType {
    private int typeId;
    private String typeName;

    public SportType(int typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeId() {
        return typeId;
    }
}
