/*
 * Checks that setMyProviderFirst with a provider name that is not installed leaves the first
 * provider unchanged. addRemovedProviders runs in finally, so any removed provider is restored for
 * later tests.
 */
package de.norrivia.util.intern;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;

import org.junit.jupiter.api.Test;

class SecurityProviderWorkaroundTest {

	@Test
	void unknownProviderLeavesTheProvidersInPlace() {
		String first = Security.getProviders()[0].getName();
		SecurityProviderWorkaround workaround = new SecurityProviderWorkaround("NoSuchProvider");
		try {
			workaround.setMyProviderFirst();
			assertEquals(first, Security.getProviders()[0].getName());
		} finally {
			workaround.addRemovedProviders();
		}
	}
}
