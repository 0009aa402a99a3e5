/*
 * Pairs a section label with an index in package-visible fields.
 */
package com.zentetro.ui;

class SearchContactsInfo {
    String section;

    int index;

    SearchContactsInfo(String sec, int idx) {
        super();
        this.section = sec;
        this.index = idx;
    }
};
