package de.norrivia.util.intern;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * This workaround ensures, that the ordering of the providers is set well.
 * It may occur that other providers do support some services required by coala but not
 * all of them need to provide them correctly. The problem is, this other provider is on the
 *  first place within the java.security file and therefore requested first. To avoid a behaviour
 * which may occur randomly ordering the java.security file will not work. Therefore getting to 
 * copy of the providers, removing them temporary and readding them later on is needed.  
 */
public class SecurityProviderWorkaround {
	
	public static final String PROVIDER_IDENTIFIER_SUN = "SUN";
	public static final String PROVIDER_IDENTIFIER_IAIK = "IAIK";
	
	private String hasToBeFirstIdentifier = null;
	/**
	 * Providers taken out by setMyProviderFirst, in removal order, until addRemovedProviders puts
	 * them back.
	 */
	private List removedProviders = new ArrayList();
	
	public SecurityProviderWorkaround(String first){
		this.hasToBeFirstIdentifier = first;
	}
	
	/**
	 * @return Returns the hasToBeFirstIdentifier.
	 */
	public String getHasToBeFirstIdentifier() {
		return hasToBeFirstIdentifier;
	}
	/**
	 * @param hasToBeFirst The hasToBeFirstIdentifier to set.
	 */
	public void setHasToBeFirstIdentifier(String hasToBeFirst) {
		this.hasToBeFirstIdentifier = hasToBeFirst;
	}
	/**
	 * @return Returns the removedProviders.
	 */
	public List getRemovedProviders() {
		return removedProviders;
	}
	/**
	 * @param removedProviders The removedProviders to set.
	 */
	public void setRemovedProviders(List removedProviders) {
		this.removedProviders = removedProviders;
	}
	
	/**
	 * Ensures that the first provider slot is reserved for the provider we want to use.
	 */
	public void setMyProviderFirst(){
		// Recurses, removing the head provider each time, until the head's name starts with
		// hasToBeFirstIdentifier. For example, [A, SUN, B] with "SUN" removes A and leaves [SUN,
		// B]. Without an installed provider of that name nothing is removed.
		Provider[] providers = Security.getProviders();
        if (providers != null && Security.getProvider(hasToBeFirstIdentifier) != null) {
            Provider first = providers[0];
            if (first != null) {
                String name = first.getName();
                if (name != null && !name.startsWith(hasToBeFirstIdentifier)) {
                    Security.removeProvider(first.getName());
                    // Kept so the provider can be reinstalled. The removal changes JVM-wide state
                    // for every thread.
                    this.removedProviders.add(first);
                    setMyProviderFirst();
                }
            }
        }
	}
	
	/**
	 * Security.addProvider appends at the end, so [SUN, B] plus the removed A becomes [SUN, B, A].
	 * The list is then emptied, so a second call adds nothing.
	 */
	public void addRemovedProviders(){
		for (int i = 0, n = this.removedProviders.size(); i < n; i++){
        	Security.addProvider((Provider)this.removedProviders.get(i));
        }
		this.removedProviders = new ArrayList();
	}
}
