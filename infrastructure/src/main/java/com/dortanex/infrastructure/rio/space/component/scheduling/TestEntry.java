/*
 * Plain bean holding a size string and a gear count, each reachable both as a public field and
 * through getter/setter pairs.
 */
package com.dortanex.infrastructure.rio.space.component.scheduling;

public class TestEntry
{
    public  String size;
    public Integer numberOfGears;

    public Integer getNumberOfGears() {
        return numberOfGears;
    }

    public void setNumberOfGears(Integer numberOfGears) {
        this.numberOfGears = numberOfGears;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }




}
