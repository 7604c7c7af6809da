package com.welvavia.feedly.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages topic subscriptions
 */
class Topics {
	/**
	 * Shared zero-length array, returned when nobody is interested and used as the toArray type.
	 */
	static String[] EMPTY_STR = new String[0];
	
	/** Subscription map */
	final Map<TopicKey, Set<String>> fSubscriptions = new HashMap<TopicKey, Set<String>>();
	
	
	/**
	 * A topic string is one containing '%', in the form "id%domain".
	 */
	static boolean isTopic(String aString) {
		return (aString.indexOf('%') >= 0);
	}
	
	/**
	 * Register to listen for aTopic.  
	 * @param aTopic name of topic, could be a wildcard and will never be null
	 * @param aGivenName controller name to send if subscribe with topic
	 */
	void register(String aTopic, String aGivenName) {
		TopicKey key = new TopicKey(aTopic);
		Set<String> sigs = fSubscriptions.get(key);
		// Creates the name set on first use; adding a name twice keeps one entry.
		if (sigs == null) {
			sigs = new HashSet<String>();
			fSubscriptions.put(key, sigs);
		}
		
		sigs.add(aGivenName);
	}

	/**
	 * UnReg aGivenName out topic subs.
	 * @param aTopic is the topic to release
	 * @param aGivenName is the controller's name to remove (cannot be null)
	 */
	void unregister(String aTopic, String aGivenName) {
		TopicKey t = new TopicKey(aTopic);
		Set<String> nSigs = fSubscriptions.get(t);
		if (nSigs == null) {
			return;
		}
		
		nSigs.remove(aGivenName);
		// Empty sets are dropped so the map only holds topics with subscribers.
		if (nSigs.size() == 0) {
			fSubscriptions.remove(t);
		}
	}
	
	/**
	 * Retrieves the list of controllers who wants to hear about aTopic
	 * @param aTopic contains the topic string format
	 * @return a possibly empty array of controller names
	 */
	String[] interest(String aTopic) {
		return interest(new TopicKey(aTopic));
	}
	
	/**
	 * Compute the names of controllers interested in TopicKey.
	 * @param aTopic contains the domain and id topic.
	 * @return returns an array of controllers interested in topic.
	 */
	String[] interest(TopicKey aTopic) {		
		Set<String> idSigs = fSubscriptions.get(aTopic);
		// Also looks up the whole-domain key (id "*"), so a domain-wide subscriber hears every id
		// in that domain.
		Set<String> domainSigs = fSubscriptions.get(new TopicKey(aTopic.domain));
			
		if (idSigs == null && domainSigs == null) {
			return EMPTY_STR;
		}
		
		// Both sets are copied into a new set so neither stored set is changed and duplicate names
		// appear once.
		if (idSigs != null && domainSigs != null) {
			Set<String> sigs = new HashSet<String>(idSigs);
			sigs.addAll(domainSigs);
			return sigs.toArray(EMPTY_STR);
		}
		
		if (idSigs != null) {
			return idSigs.toArray(EMPTY_STR);
		}

		return domainSigs.toArray(EMPTY_STR);
	}
	
	/**
	 * Returns a topic key instance
	 * @param aTopic is the topic to instantiate
	 * @return a topic key for aTopic
	 */
	TopicKey create(String aTopic) {
		return new TopicKey(aTopic);
	}
	
	/**
	 * Topic key made of a domain and an id ("*" when no id is given).
	 */
	class TopicKey {
		final String domain;
		final String id;
		
		/**
		 * "42%feed" gives domain "feed", id "42"; "%feed" and "feed" both give domain "feed", id
		 * "*".
		 */
		TopicKey(String aTopicString) {
			int pos = aTopicString.indexOf('%');
			if (pos < 0) {
				this.domain = aTopicString;
				this.id = "*";
			} else {
				this.domain = aTopicString.substring(pos+1);
				this.id = (pos == 0 ? "*" : aTopicString.substring(0,pos));
			}
		}
		
		@Override
		public boolean equals(Object aObj) {
			if (!(aObj instanceof TopicKey)) {
				return false;
			}
			
			TopicKey tk = (TopicKey) aObj;
			
			if (domain.equals(tk.domain)) {
				return id.equals(tk.id);
			}
			
			return false;			
		}
		
		@Override
		public int hashCode() {
			// Consistent with equals, which compares both domain and id.
			return domain.hashCode() ^ id.hashCode();
		}

	}
}
