/*
 * Copies string request parameters into Telnet settings, either into a TelnetConfig through
 * toConfig or into the TelnetOption attached to a Connection through toConnection. Both default
 * the port to 23 and take the recording setting from the gateway Config, which a "sessionRecord"
 * parameter overrides. Both read "portCheckInterval" only when "portCheckTimes" is present. The
 * class also holds Telnet option and command codes and static option flag arrays that every caller
 * in the JVM shares.
 */
package com.privitra.websocket.telnet;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class TelnetParameter extends AbstractParameter {

    public static final String VERSION = "0.1.50";
    public static final String binary = "binary";
    public static final String fontSize = "fontSize";
    public static final String userRegex = "userRegex";
    public static final String pwdRegex = "pwdRegex";

    public static final Logger logger = Logger.getLogger(TelnetParameter.class.getName());
    public static final boolean[] implocopts = { true, false, false, true, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false,
            false, false, false, false, true, false, false, false, false, false, false, true, true, false, false, false, false, false, false, false, false };

    public static final boolean[] impremopts = { true, true, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };

    /**
     * Option codes as numbered by the Telnet protocol; OPT_FIRST to OPT_LAST spans 0 to 39.
     */
    public static final int OPT_BINARY = 0;
    public static final int OPT_ECHO = 1;
    public static final int OPT_RCP = 2;
    public static final int OPT_SGA = 3;
    public static final int OPT_NAMS = 4;
    public static final int OPT_STATUS = 5;
    public static final int OPT_TM = 6;
    public static final int OPT_RCTE = 7;
    public static final int OPT_NAOL = 8;
    public static final int OPT_NAOP = 9;
    public static final int OPT_NAOCRD = 10;
    public static final int OPT_NAOHTS = 11;
    public static final int OPT_NAOHTD = 12;
    public static final int OPT_NAOFFD = 13;
    public static final int OPT_NAOVTS = 14;
    public static final int OPT_NAOVTD = 15;
    public static final int OPT_NAOLFD = 16;
    public static final int OPT_XASCII = 17;
    public static final int OPT_LOGOUT = 18;
    public static final int OPT_BM = 19;
    public static final int OPT_DET = 20;
    public static final int OPT_SUPDUP = 21;
    public static final int OPT_SUPDUPOUTPUT = 22;
    public static final int OPT_SNDLOC = 23;
    public static final int OPT_TTYPE = 24;
    public static final int OPT_EOR = 25;
    public static final int OPT_TUID = 26;
    public static final int OPT_OUTMRK = 27;
    public static final int OPT_TTYLOC = 28;
    public static final int OPT_REGIME3270 = 29;
    public static final int OPT_X3PAD = 30;
    public static final int OPT_NAWS = 31;
    public static final int OPT_TSPEED = 32;
    public static final int OPT_LFLOW = 33;
    public static final int OPT_LINEMODE = 34;
    public static final int OPT_XDISPLOC = 35;
    public static final int OPT_OLDENV = 36;
    public static final int OPT_AUTHENTICATION = 37;
    public static final int OPT_ENCRYPT = 38;
    public static final int OPT_NEWENV = 39;
    public static final int OPT_FIRST = 0;
    public static final int OPT_LAST = 39;
    /**
     * Telnet command byte values, CMD_FIRST to CMD_LAST spanning 236 to 255. IAC (255) introduces
     * every command in the data stream.
     */
    public static final int CMD_EOF = 236;
    public static final int CMD_SUSP = 237;
    public static final int CMD_ABORT = 238;
    public static final int CMD_EOR = 239;
    public static final int CMD_SE = 240;
    public static final int CMD_NOP = 241;
    public static final int CMD_DM = 242;
    public static final int CMD_BREAK = 243;
    public static final int CMD_IP = 244;
    public static final int CMD_AO = 245;
    public static final int CMD_AYT = 246;
    public static final int CMD_EC = 247;
    public static final int CMD_EL = 248;
    public static final int CMD_GA = 249;
    public static final int CMD_SB = 250;
    public static final int CMD_WILL = 251;
    public static final int CMD_WONT = 252;
    public static final int CMD_DO = 253;
    public static final int CMD_DONT = 254;
    public static final int CMD_IAC = 255;
    public static final int CMD_FIRST = 236;
    public static final int CMD_LAST = 255;
    /**
     * One mutable flag per option code 0 to 39. The arrays are static, so every user of this class
     * reads and writes the same values.
     */
    public static boolean[] locopts = new boolean[40];
    public static boolean[] remopts = new boolean[40];

    /**
     * Fills config from parameter, and absent keys leave the existing fields alone, except port,
     * which is reset to 23 first. Parse errors in width, height and fontSize are not caught and
     * propagate, unlike errors in port.
     */
    public static void toConfig(Map<String, String> parameter, TelnetConfig config, Config defConfig) {

        config.server = parameter.get("server");

        String portStr = parameter.get("port");
        // Set before parsing, so a NumberFormatException from the port text leaves 23 in place.
        config.port = 23;
        if (portStr != null) {
            try {
                config.port = NumberUtil.parseInt(portStr);
            } catch (NumberFormatException ex) {
                logger.log(Level.WARNING, ex.getMessage(), ex);
            }
        }

        String widthStr = parameter.get("width");
        if (widthStr != null) {
            config.width = NumberUtil.parseInt(widthStr);
        }

        String heightStr = parameter.get("height");
        if (heightStr != null) {
            config.height = NumberUtil.parseInt(heightStr);
        }

        String fontSizeStr = parameter.get(fontSize);
        if (fontSizeStr != null) {
            config.fontSize = NumberUtil.parseInt(fontSizeStr);
        }

        // The gateway default is applied first so an explicit "sessionRecord" parameter can
        // override it. Integer.parseInt throws on non-numeric text.
        if (defConfig != null) {
            config.sessionRecord = defConfig.getRecording();
        }

        String recordStr = parameter.get("sessionRecord");
        if (recordStr != null) {
            config.sessionRecord = Integer.parseInt(recordStr);
        }

        String portCheckTimesStr = parameter.get("portCheckTimes");
        if (portCheckTimesStr != null) {
            config.portCheckTimes = Integer.parseInt(portCheckTimesStr);
            // The interval is read only when a check count is given; an interval alone is ignored.
            String portCheckIntervalStr = parameter.get("portCheckInterval");
            if (portCheckIntervalStr != null) {
                config.portCheckInterval = Integer.parseInt(portCheckIntervalStr);
            }
        }

        String userNameStr = parameter.get("user");
        if (userNameStr != null) {
            config.username = userNameStr;
        }

        String pwdStr = parameter.get("pwd");
        if (pwdStr != null) {
            config.password = pwdStr;
        }

        String userRegexStr = parameter.get(userRegex);
        if (userRegexStr != null) {
            // Pattern.compile throws PatternSyntaxException for an invalid expression, which
            // aborts the rest of the conversion, including the common fields below.
            config.userNamePattern = Pattern.compile(userRegexStr);
        }

        String pwdRegexStr = parameter.get(pwdRegex);
        if (pwdRegexStr != null) {
            config.pwdPattern = Pattern.compile(pwdRegexStr);
        }

        // Common parameters are applied last, after all telnet-specific fields.
        AbstractParameter.toConfig(parameter, config);
    }

    /**
     * Writes the server onto conn itself and everything else onto conn.telnet, creating it when
     * absent and otherwise updating the existing object in place. Unlike toConfig, it reads no
     * width, height or regex parameters and does not apply the common AbstractParameter fields.
     */
    public static void toConnection(Map<String, String> parameter, Connection conn, Config defConfig) {

        if (conn.telnet == null) {
            conn.telnet = new TelnetOption();
        }
        TelnetOption cfg = conn.telnet;

        conn.server = parameter.get("server");

        String portStr = parameter.get("port");
        // The default is set before parsing, so a NumberFormatException keeps port 23 on the
        // shared TelnetOption.
        cfg.port = 23;
        if (portStr != null) {
            try {
                cfg.port = NumberUtil.parseInt(portStr);
            } catch (NumberFormatException ex) {
                logger.log(Level.WARNING, ex.getMessage(), ex);
            }
        }

        String fontSizeStr = parameter.get(fontSize);
        if (fontSizeStr != null) {
            cfg.fontSize = NumberUtil.parseInt(fontSizeStr);
        }

        if (defConfig != null) {
            cfg.sessionRecord = defConfig.getRecording();
        }

        String recordStr = parameter.get("sessionRecord");
        if (recordStr != null) {
            cfg.sessionRecord = Integer.parseInt(recordStr);
        }

        String portCheckTimesStr = parameter.get("portCheckTimes");
        if (portCheckTimesStr != null) {
            cfg.portCheckTimes = Integer.parseInt(portCheckTimesStr);

            // The variable is reused here to hold the "portCheckInterval" text.
            portCheckTimesStr = parameter.get("portCheckInterval");
            if (portCheckTimesStr != null) {
                cfg.portCheckInterval = Integer.parseInt(portCheckTimesStr);
            }
        }

        String userNameStr = parameter.get("user");
        if (userNameStr != null) {
            cfg.username = userNameStr;
        }

        String pwdStr = parameter.get("pwd");
        if (pwdStr != null) {
            cfg.password = pwdStr;
        }

    }
}
