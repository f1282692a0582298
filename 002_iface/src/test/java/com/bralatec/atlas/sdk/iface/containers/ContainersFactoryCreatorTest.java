/*
 * Checks that createFactory, given a class name that does not exist, throws AtlasException with a
 * fixed description; fail catches the case where nothing is thrown at all.
 */
package com.bralatec.atlas.sdk.iface.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasException;
import org.junit.Test;

public class ContainersFactoryCreatorTest {

    @Test
    public void missingImplementationGivesAtlasException() {
        try {
            ContainersFactoryCreator.createFactory("com.example.NoSuchFactory", null);
            fail("no exception");
        } catch (AtlasException ex) {
            assertEquals("Error load Atlas implementation", ex.getDescription());
        }
    }
}
