/*
 * Handles passkey (WebAuthn) POST requests, choosing the operation from the "action" form field:
 * password check, two-step registration, two-step login, and listing or deleting a user's
 * passkeys. Each start step builds options with a fresh 32-byte random value, keeps the pending
 * request in the shared data store and returns it as JSON. The matching finish step takes that
 * request back from the store, has the relying party verify the browser's answer, then saves the
 * new credential or updates its signature count. Before any action runs, the relying party id on
 * the shared WebAuthn config is set to the host of the request's Origin header. A successful login
 * starts a gateway session, sets session cookies and redirects.
 */
package com.privitra.http.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.webauthn.authentication.AssertionResponse;
import com.privitra.webauthn.authentication.WebAuthnAssertionRequest;
import com.privitra.webauthn.authentication.WebAuthnAssertionResult;
import com.privitra.webauthn.common.WebAuthnConfig;
import com.privitra.webauthn.common.WebAuthnDataStore;
import com.privitra.webauthn.common.WebAuthnUserIdentity;
import com.privitra.webauthn.registration.CredentialRegistration;
import com.privitra.webauthn.registration.RegistrationRequest;
import com.privitra.webauthn.registration.WebAuthnAttestationPublicKeyCredential;
import com.privitra.webauthn.registration.WebAuthnPublicKeyCredentialCreationOptions;
import com.privitra.webauthn.registration.WebAuthnRegistrationResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasskeyHandler extends AbstractPostHandler {
	
	private static final Logger logger = Logger.getLogger(PasskeyHandler.class.getName());
	
	/**
	 * Accepted values of the "action" field, matched by the switch in doPost; any other value is
	 * rejected there.
	 */
	private static final String ACTION_VALIDATE_USER="validate";
	private static final String ACTION_REGISTER_START="registerstart";
	private static final String ACTION_REGISTER_COMPLETE="registercomplete";
	private static final String ACTION_LOGIN_COMPLETE="logincomplete";
	private static final String ACTION_REQUEST_REGISTRATIONS="requestregistrations";
	private static final String ACTION_DELETE_REGISTRATIONS="deleteregistrations";
	private static final String ACTION_LOGIN_START="loginstart";
	
	// Holds WebAuthn configuration data
	private WebAuthnConfig wCfg;
		
	// Holds the Passkey data (registrations and assertion requests)
	private WebAuthnDataStore dataStore;
	
	// To generate a random challenge to be used in the Passkey register and assertion request
	private static final SecureRandom random = new SecureRandom();

	
	/**
	 * Both the WebAuthn config and the data store come from getInstance calls keyed by the
	 * gateway's configured auth store, so they are shared rather than built for this handler
	 * alone.
	 */
	public PasskeyHandler() throws IOException {
		// Relying party name and authentication store from the gateway configuration
		String rpName=Config.getInstance().getRpName();
		String authStore=Config.getInstance().getAuthStore();
		wCfg=WebAuthnConfig.getInstance(rpName,authStore);
		// Initialize the Passkey registration data storage mechanism here.
		dataStore=WebAuthnDataStore.getInstance(authStore);
	}

	@Override
	protected void doPost(HttpHeader header, String query, HttpResponse response)
			throws HttpHandlerException, UnsupportedEncodingException {
		// The form body is parsed into a map; the actions read the keys action, user, pwd,
		// requestid, registerresponse, loginresponse and selectedcredentialids.
		Map<String,String> dataMap=HttpTool.queryToMap(query);
		String action=dataMap.get("action");
		if (action==null)
			throw new HttpHandlerException("Action is missed");
		String user=dataMap.get("user");
		String pwd=dataMap.get("pwd");
		
		// Extract the domain from the origin in the request header and use it as the relying party id.
		String domain=getDomainFromHttpHeader(header);
		String clientIp=header.getSourceIp();
		// Set on every request before dispatch, so the start and finish steps use the host of the
		// calling page as the relying party id; scheme and port of the origin are dropped.
		wCfg.setRpID(domain);
		// Passkeys of a user are made, listed and removed only with that user's password
		if ((ACTION_REGISTER_START.equals(action) || ACTION_REQUEST_REGISTRATIONS.equals(action) || ACTION_DELETE_REGISTRATIONS.equals(action))
				&& (user == null || pwd == null || UserDataManager.getUserList().getUserByName(user, pwd) == null)) {
			// Rejection is sent as a 500 text reply rather than thrown; a missing user name
			// appears in the text as null.
			response.sendText("Unknown user \""+user+"\"", 500);
			return;
		}
		
		// The switch on a String needs action to be non-null, which the check above guarantees.
		switch(action) {
		
		case ACTION_VALIDATE_USER:
			validateUser(user,pwd,response);
			break;
			
		case ACTION_REGISTER_START:
			startRegistration(user, response);
			break;
			
		case ACTION_REGISTER_COMPLETE:
			// requestid names the pending RegistrationRequest that startRegistration stored.
			String requestId=dataMap.get("requestid");
			String registerJson=dataMap.get("registerresponse");			
			finishRegistration(requestId, registerJson, response);
			break;
			
		case ACTION_LOGIN_START:
			startAuthentication(user, response);
			break;
			
		case ACTION_LOGIN_COMPLETE:
			// registerJson is reused here to hold the login response JSON.
			registerJson=dataMap.get("loginresponse");
			finishAuthentication(clientIp,registerJson,response);
			break;
			
		case ACTION_REQUEST_REGISTRATIONS:
			requestRegistrations(user,response);
			break;
			
		case ACTION_DELETE_REGISTRATIONS:
			// A comma-separated id list; one id with no comma gives an array of one element.
			String[] credentialIds=dataMap.get("selectedcredentialids").split(",");
			deleteRegistrationsForUser(user,credentialIds,response);
			break;
			
		default:
			throw new HttpHandlerException("Invalid action: "+action);
		}
		
	}
	
	private String getDomainFromHttpHeader(HttpHeader header) throws HttpHandlerException {
		String origin=header.getHeader("Origin");
		if (origin==null)
			throw new HttpHandlerException("Could not find origin in http header");
		try {
			URI uri=new URI(origin);
			// getHost returns null when the origin has no host part, and that null is then passed
			// to setRpID.
			return uri.getHost();
		} catch (URISyntaxException e) {
			throw new HttpHandlerException("Could not find domain from the origin within http header");
		}
	}
	
	private void validateUser(String name,String pwd, HttpResponse response) throws HttpHandlerException {
		// The user must be in the user database, verified with the correct user name and password
		if (name==null || pwd==null)
			throw new HttpHandlerException("Username and/or password missed");
		UserListInterface userList=UserDataManager.getUserList();
		// An empty user list is reported separately from a wrong name or password, both as 500.
		if (!userList.hasUsers()) {
			// No user in the gateway.
			String errMsg="No user in database.";
			logger.severe(errMsg);
			response.sendText(errMsg, 500);
			return;
		}
		User u=userList.getUserByName(name,pwd);
		if (u==null) {
			// The user does not exist
			String errMsg="Unknown user \""+name+"\"";
			logger.severe("No such in the gateway");
			response.sendText(errMsg, 500);
			return;
		}
		// The user is a valid user
		logger.log(Level.FINE, "User validated");
		// Status 200 is sent only when the name and password match a stored user.
		response.sendText("User \""+name+"\" validated", 200);
	}
	
	/**
	 * Reuses the identity from the user's earlier registrations so new passkeys share one user
	 * handle; for a first passkey the handle is the UTF-8 bytes of the user name, e.g. "bob" gives
	 * three bytes.
	 */
	private void startRegistration(String username, HttpResponse response) {
		try {
			// Check to see if the username exists in the Passkey registration database
			WebAuthnUserIdentity user = WebAuthnUserIdentity.getUserIdentityFromRegistrations(dataStore.getRegistrationsByUsername(username));
			if (user==null) {
				// This the first Passkey registration.
				user=WebAuthnUserIdentity.build(username, username, username.getBytes(Charset.forName("UTF-8")));
			}				
			// Start the Passkey registration
			WebAuthnPublicKeyCredentialCreationOptions options = wCfg.getRelyingParty().startRegistration(user);
			// Build the registration request object to be used to hold different stages of the Passkey registration/authentication flow. 
			RegistrationRequest request = RegistrationRequest.build(username, generateRandom(32), options); 
			// Stored so finishRegistration can fetch it again by its request id.
			dataStore.putRegisterRequest(request);
			response.sendText(request.toJson(), 200);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "startRegistration", e);			
			response.sendText("Failed to add passkey", 500);
		}
	}
	
	private void finishRegistration(String requestId, String registerJson, HttpResponse response) {
		try {
			// Look up the pending registration request
			RegistrationRequest registerRequeset = dataStore.getRegisterRequeset(requestId);
			if (registerRequeset==null) {
				response.sendText("Registration failed: No such in progress registration", 500);
				return;
			}
			// Parse the client's response in the JSON format.
			WebAuthnAttestationPublicKeyCredential registration = 
					WebAuthnAttestationPublicKeyCredential.parseRegistrationResponseJson(registerJson);
			// Verification failures surface as exceptions and end in the catch below, so nothing
			// is saved.
			WebAuthnRegistrationResult result = wCfg.getRelyingParty().finishRegistration(registerRequeset,registration);
			// The registration is done. Save it into the database.
			dataStore.addRegistration(registerRequeset,result);
			response.sendText("Passkey has been built successfully", 200);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "finishRegistration", e);			
			response.sendText("Failed to register a passkey", 500);
		}
	}
	
	/**
	 * Unlike registration, no password is checked; the user name from the form is passed directly
	 * with a 32-byte random value.
	 */
	private void startAuthentication(String username, HttpResponse response) {
		try {
			// Start the Passkey authentication. The second parameter is a set of random values assigned by the server.
			WebAuthnAssertionRequest request = wCfg.getRelyingParty().startAuthentication(username,generateRandom(32));
			// Kept so finishAuthentication can find it from the browser's response.
			dataStore.putAssertionRequest(request);
			response.sendText(request.toJson(), 200);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "finishRegistration", e);			
			response.sendText("Passkey authentication failed", 500);
		}
	}
	
	private void finishAuthentication(String clientIp, String loginJson, HttpResponse response) {
		try {
			AssertionResponse assertionResponse = AssertionResponse.fromJson(loginJson);
			// The pending request is located from the parsed response itself, not from a separate
			// id field.
			WebAuthnAssertionRequest assertionRequest = dataStore.getAssertionRequest(assertionResponse);
			if (assertionRequest==null) {
				response.sendText("Assertion failed: no such assertion in progress", 500);
				return;
			}
			WebAuthnAssertionResult result = wCfg.getRelyingParty().finishAssertion(assertionRequest, assertionResponse);
			if (!result.isSuccess()) {
				response.sendText("Assertion failed: Invalid assertion", 500);
				return;
			}
			// The Passkey has been authenticated. Update the credential info for counter.
			dataStore.updateSignatureCount(result);
			// The user name comes from the verified assertion result, not from any form field.
			redirectToLoginPage(clientIp,result.getUsername(),response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "finishRegistration", e);	
			response.sendText("Invalid Passkey", 500);
		}
	}
	
	private void redirectToLoginPage(String ip, String username, HttpResponse response) {
		// Looked up by name alone, without a password, because the passkey assertion has already
		// proven the user.
		User user=UserDataManager.getUserList().getUserByName(username);
		if (user == null) {
			response.sendText("Unknown user", 500);
			return;
		}		
		// The session must start before the cookie below reads user.session.
		user.startSession();
		user.ip = ip;
		String proto=header.getHeader("X-Forwarded-Proto");
		// Cookies get the secure flag when the connection is SSL or a proxy reports https via
		// X-Forwarded-Proto.
		boolean isHttps=isSSL || ("https".equalsIgnoreCase(proto));
		response.addCookie("svSession", user.session, "/", null, 30L, isHttps, false);
		response.addCookie("svEmail", username, "/", null, 30L, isHttps, false);
		// A redirect is sent here instead of a text body, unlike the other actions.
		response.sendRedirect("/login.html");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Passkey authentication completed successfully");
		}
	}
	
	/**
	 * Builds the JSON by hand: two registrations A and B give {"registrations":[A,B]}, an empty
	 * list gives {"registrations":[]} with 200, and a null list gives 500.
	 */
	private void requestRegistrations(String username, HttpResponse response) {
		try {
			List<CredentialRegistration> registrations = dataStore.getRegistrationsByUsername(username);
			if (registrations != null) {
				String json="{\"registrations\":[";
				for (int i=0;i<registrations.size();i++) {
					String jStr=registrations.get(i).getTimeAndIdJson();
					json+=jStr;
					if (i<registrations.size()-1)
						json+=",";
				}
				json+="]}";
				response.sendText(json, 200);
			} else {
				response.sendText("No existing passkey found", 500);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "finishRerequestRegistrationsgistration", e);	
			response.sendText("No existing passkey found", 500);
		}			
	}
	
	private void deleteRegistrationsForUser(String username, String[] credentialIds, HttpResponse response) {
		try {
			// Removes the given credential ids for this user; any exception is reported as a 500.
			dataStore.deleteRegistration(username, credentialIds);
			response.sendText("Passkeys are deleted successfully", 200);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "deleteRegistrationsForUser", e);	
			response.sendText("Failed to delete passkey", 500);
		}
	}
		
	/**
	 * Each call fills a new array from the one shared SecureRandom; 32 bytes are used for both
	 * registration and login.
	 */
	private static byte[] generateRandom(int length) {
		byte[] random = new byte[length];
		PasskeyHandler.random.nextBytes(random);
		return random;
	}

}
