/*
 * Keeps one store per absolute file path, loads that file's registrations once, and answers the
 * library's credential lookups from that list. Pending registrations and logins wait in two
 * bounded maps keyed by request id and are removed when their answer is taken, so a second answer
 * with the same id finds nothing. Each change to the registrations rewrites the whole file. Every
 * public method synchronizes on the store, so the list, maps and file change under one lock.
 */
package com.privitra.webauthn.common;

import com.google.gson.Gson;
import com.privitra.webauthn.authentication.AssertionResponse;
import com.privitra.webauthn.authentication.WebAuthnAssertionRequest;
import com.privitra.webauthn.authentication.WebAuthnAssertionResult;
import com.privitra.webauthn.registration.CredentialRegistration;
import com.privitra.webauthn.registration.RegistrationRequest;
import com.privitra.webauthn.registration.WebAuthnRegistrationResult;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The registered passkeys, kept as a JSON array in the authStore file, and the ceremonies in
 * progress, kept in memory until they are finished (at most MAX_PENDING of each).
 */
public class WebAuthnDataStore implements CredentialRepository {
	/**
	 * Past this count the oldest pending request is dropped, so the 1001st put evicts the first
	 * one still waiting.
	 */
	private static final int MAX_PENDING = 1000;
	/**
	 * Guarded by the class lock of getInstance; keying by absolute path lets a relative name and
	 * its absolute form share one store.
	 */
	private static final Map<Path, WebAuthnDataStore> stores = new HashMap<Path, WebAuthnDataStore>();

	private final Path file;
	private final List<CredentialRegistration> registrations;
	private final Map<String, RegistrationRequest> registerRequests = pending();
	private final Map<String, WebAuthnAssertionRequest> assertionRequests = pending();

	private WebAuthnDataStore(Path file) throws IOException {
		this.file = file;
		// A missing file starts an empty list; an empty file or a JSON null also gives null from
		// Gson, which is handled below.
		CredentialRegistration[] list = Files.exists(file)
				? new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), CredentialRegistration[].class) : null;
		// Copied into an ArrayList because Arrays.asList is fixed size, while add and removeIf
		// need a growable list.
		registrations = list == null ? new ArrayList<CredentialRegistration>() : new ArrayList<CredentialRegistration>(Arrays.asList(list));
	}

	/**
	 * The store of the file authStore, read once.
	 */
	public static synchronized WebAuthnDataStore getInstance(String authStore) throws IOException {
		Path p = Paths.get(authStore).toAbsolutePath();
		WebAuthnDataStore s = stores.get(p);
		if (s == null) {
			s = new WebAuthnDataStore(p);
			stores.put(p, s);
		}
		return s;
	}

	/**
	 * An insertion-ordered map that drops its eldest entry after a put once its size exceeds
	 * MAX_PENDING.
	 */
	private static <V> Map<String, V> pending() {
		return new LinkedHashMap<String, V>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
				return size() > MAX_PENDING;
			}
		};
	}

	/**
	 * Overwrites the file with the whole list. When writing fails, the IOException reaches the
	 * caller after the in-memory list has already changed.
	 */
	private void save() throws IOException {
		Files.writeString(file, new Gson().toJson(registrations), StandardCharsets.UTF_8);
	}

	/**
	 * Exact, case-sensitive match on the username; the result is a new list, separate from the
	 * store's own.
	 */
	public synchronized List<CredentialRegistration> getRegistrationsByUsername(String username) {
		return registrations.stream().filter(r -> r.username.equals(username)).collect(Collectors.toList());
	}

	public synchronized void putRegisterRequest(RegistrationRequest request) {
		// A later request with the same id replaces the earlier one.
		registerRequests.put(request.requestId, request);
	}

	/**
	 * Takes the registration in progress with the id; each is answered once.
	 */
	public synchronized RegistrationRequest getRegisterRequeset(String requestId) {
		return registerRequests.remove(requestId);
	}

	public synchronized void addRegistration(RegistrationRequest request, WebAuthnRegistrationResult result) throws IOException {
		// The user handle comes from the creation options sent to the browser; the key id, COSE
		// key and counter come from the verified result.
		registrations.add(new CredentialRegistration(request.username, request.options.options.getUser().getId(),
				result.result.getKeyId().getId(), result.result.getPublicKeyCose(), result.result.getSignatureCount()));
		save();
	}

	public synchronized void putAssertionRequest(WebAuthnAssertionRequest request) {
		assertionRequests.put(request.requestId, request);
	}

	/**
	 * Takes the login in progress that the response answers; each is answered once.
	 */
	public synchronized WebAuthnAssertionRequest getAssertionRequest(AssertionResponse response) {
		return assertionRequests.remove(response.requestId);
	}

	public synchronized void updateSignatureCount(WebAuthnAssertionResult result) throws IOException {
		// Every registration with this id gets the new counter, and the file is rewritten even
		// when none matched.
		String id = result.result.getCredentialId().getBase64Url();
		for (CredentialRegistration r : registrations) {
			if (r.credentialId.equals(id)) {
				r.signatureCount = result.result.getSignatureCount();
			}
		}
		save();
	}

	/**
	 * Removes the user's passkeys with the given credential ids.
	 */
	public synchronized void deleteRegistration(String username, String[] credentialIds) throws IOException {
		List<String> ids = Arrays.asList(credentialIds);
		// Only credentials of this user are removed, so ids belonging to another user are ignored;
		// the file is written only when something was removed.
		if (registrations.removeIf(r -> r.username.equals(username) && ids.contains(r.credentialId))) {
			save();
		}
	}

	@Override
	public synchronized Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
		// Each stored base64url id is decoded back to bytes for the library's descriptor.
		return getRegistrationsByUsername(username).stream()
				.map(r -> PublicKeyCredentialDescriptor.builder().id(CredentialRegistration.bytes(r.credentialId)).build())
				.collect(Collectors.toSet());
	}

	@Override
	public synchronized Optional<ByteArray> getUserHandleForUsername(String username) {
		// The handle of the user's first registration in list order, or an empty Optional when the
		// user has none.
		return getRegistrationsByUsername(username).stream().findFirst().map(r -> CredentialRegistration.bytes(r.userHandle));
	}

	@Override
	public synchronized Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
		// Compares base64url text, so this only works because the stored handles were written with
		// the same ByteArray.getBase64Url encoding.
		return registrations.stream().filter(r -> r.userHandle.equals(userHandle.getBase64Url())).findFirst().map(r -> r.username);
	}

	@Override
	public synchronized Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
		// Narrows lookupAll to the credential whose stored user handle equals the given one;
		// ByteArray compares by content.
		return lookupAll(credentialId).stream().filter(c -> c.getUserHandle().equals(userHandle)).findFirst();
	}

	@Override
	public synchronized Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
		// Matches on the base64url text of the id. Each credential carries its stored counter,
		// which the library compares with the counter in a new assertion.
		return registrations.stream().filter(r -> r.credentialId.equals(credentialId.getBase64Url()))
				.map(r -> RegisteredCredential.builder().credentialId(credentialId).userHandle(CredentialRegistration.bytes(r.userHandle))
						.publicKeyCose(CredentialRegistration.bytes(r.publicKeyCose)).signatureCount(r.signatureCount).build())
				.collect(Collectors.toSet());
	}
}
