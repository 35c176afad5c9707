/* Stand-in for Firebase Realtime Database's transaction data (see Repo.transaction). */
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Mapper.plain(node);
    }

    public void setValue(Object value) {
        node = Mapper.toNode(value);
    }
}
