/*
 * Builds the PROXY protocol header announcing a client's source and destination endpoints, either
 * as the text v1 line or the binary v2 block, and writes it to a stream. Callers set the public
 * version field to 1 or 2 before writeTo; any other value, including the default 0, makes writeTo
 * throw. Addresses come from the four-argument constructor; with the no-argument one they stay
 * null and the header carries no endpoints. protocolName, command, addressFamily and
 * transportProtocol are read only by toString.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class ProxyProtocolHeader {
    
    /**
     * 协议版本
     */
    public int version;
    
    //v1
    private String protocolName;
    
    //v2
    private int addressFamily;
    private int transportProtocol;
    private int command;
    
    /**
     * Fixed 12-byte signature that starts every v2 header.
     */
    private static final byte[] V2_SIGNATURE = { 0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A };
    
    private String sourceAddress;
    private String destAddress;

    private int sourcePort;
    private int destPort;
    
    public ProxyProtocolHeader() {
        
    }
    
    public ProxyProtocolHeader(String srcAddr, int srcPort, String dstAddr, int dstPort) {
        sourceAddress = srcAddr;
        sourcePort = srcPort;
        destAddress = dstAddr;
        destPort = dstPort;
    }
    
    
    /**
     * 构建 v1 格式的 PROXY 协议头部
     * 
     * @return PROXY 协议头部字节数组
     */
    private byte[] buildV1Header() throws IOException {
        // Either address missing yields the UNKNOWN line, which carries no endpoints.
        if (sourceAddress == null || destAddress == null) {
            return "PROXY UNKNOWN\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        
        // 确定协议类型（TCP4 或 TCP6）
        String protocol = "TCP4";
        // TCP4 or TCP6 is chosen from the source address alone; the destination is printed in
        // whichever family it resolves to.
        try {
            // getByName accepts literal IPs directly and resolves host names through DNS; a failed
            // lookup of either address raises IOException below.
            InetAddress srcInetAddr = InetAddress.getByName(sourceAddress);
            if (srcInetAddr.getAddress().length == 16) {
                protocol = "TCP6";
            }
            
            InetAddress dstInetAddr = InetAddress.getByName(destAddress);
            
            String header = String.format("PROXY %s %s %s %d %d\r\n",
                    protocol,
                    srcInetAddr.getHostAddress(),
                    dstInetAddr.getHostAddress(),
                    sourcePort,
                    destPort);
            
            return header.getBytes(StandardCharsets.US_ASCII);
            
        } catch (UnknownHostException e) {
            throw new IOException("Invalid source address", e);
        }
    }
    
    /**
     * 构建 v2 格式的 PROXY 协议头部
     * 
     * @param srcAddr 源 IP 地址
     * @param srcPort 源端口
     * @param dstAddr 目标 IP 地址
     * @param dstPort 目标端口
     * @return PROXY 协议头部字节数组
     */
    private static byte[] buildV2Header(String srcAddr, int srcPort, 
            String dstAddr, int dstPort) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // 写入 12 字节签名
        baos.write(V2_SIGNATURE);
        
        // 确定地址族和命令
        int verCmd = 0x21;  // 版本 2 + PROXY 命令 (0x20 | 0x01)
        int proto = 0x01;   // TCP + 未指定地址族 (0x00 | 0x01)
        int addrLen = 0;
        
        byte[] srcAddrBytes = null;
        byte[] dstAddrBytes = null;
        
        // With either address null, proto stays 0x01 and addrLen stays 0, so the header is just
        // the 16 bytes of signature, version, protocol and length.
        if (srcAddr != null && dstAddr != null) {
            try {
                InetAddress srcInetAddr = InetAddress.getByName(srcAddr);
                InetAddress dstInetAddr = InetAddress.getByName(dstAddr);
                
                // If one address is IPv4 and the other IPv6 neither branch below matches, and the
                // header is sent without addresses as in the null case.
                srcAddrBytes = srcInetAddr.getAddress();
                dstAddrBytes = dstInetAddr.getAddress();
                
                // 判断地址族
                if (srcAddrBytes.length == 4 && dstAddrBytes.length == 4) {
                    // IPv4
                    proto = 0x11;  // TCP + IPv4
                    // IPv4 length 12 is written as 0x00 0x0C, making a 28-byte header.
                    addrLen = 4 + 4 + 2 + 2;  // 源IP + 目标IP + 源端口 + 目标端口
                } else if (srcAddrBytes.length == 16 && dstAddrBytes.length == 16) {
                    // IPv6
                    proto = 0x21;  // TCP + IPv6
                    verCmd = 0x21;
                    // IPv6 length 36 is written as 0x00 0x24, making a 52-byte header.
                    addrLen = 16 + 16 + 2 + 2;  // 源IP + 目标IP + 源端口 + 目标端口
                }
                
            } catch (UnknownHostException e) {
                throw new IOException("Invalid address", e);
            }
        }
        
        // 写入版本和命令字节
        baos.write(verCmd);
        
        // 写入协议字节
        baos.write(proto);
        
        // 写入地址长度（2 字节，大端序）
        baos.write((addrLen >> 8) & 0xFF);
        // Low byte of the length; only its lower 16 bits are ever written.
        baos.write(addrLen & 0xFF);
        
        // 写入地址信息
        if (addrLen > 0) {
            baos.write(srcAddrBytes);
            baos.write(dstAddrBytes);
            
            // 写入端口（2 字节，大端序）
            baos.write((srcPort >> 8) & 0xFF);
            // Ports are written as their low 16 bits, high byte first: 443 becomes 0x01 0xBB.
            baos.write(srcPort & 0xFF);
            baos.write((dstPort >> 8) & 0xFF);
            baos.write(dstPort & 0xFF);
        }
        
        return baos.toByteArray();
    }
    

    
    @Override
    public final String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ProxyProtocol{");
    	sb.append("version=").append(version);
    	// Fields are shown per version; for any other version only the number and the endpoints
    	// appear.
    	if (version == 1) {
    	    sb.append(", protocol=").append(protocolName);
    	}
    	else if (version == 2) {
    		sb.append(", command=").append(command);
    		sb.append(", addressFamily=").append(addressFamily);
    		sb.append(", transportProtocol=").append(transportProtocol);
    	}

        // The destination is printed only when the source address is set.
        if (sourceAddress != null) {
            sb.append(", source=");
            sb.append(sourceAddress).append(":").append(sourcePort);
            sb.append(", dest=");
            sb.append(destAddress).append(":").append(destPort);
        }
        
        sb.append("}");
    	
        return sb.toString();
    }
    
    
    /**
     * 向输出流写入 PROXY 协议头部
     * 
     * @param outputStream 输出流
     * @throws IOException IO 异常
     */
    public final void writeTo(OutputStream outputStream) throws IOException {
        // version selects the format at write time, so changing it after construction changes what
        // is sent.
        if (version == 1) {
            // v1 格式
            byte[] header = buildV1Header();
            outputStream.write(header);
        } else if (version == 2) {
            // v2 格式
            byte[] header = buildV2Header(sourceAddress, sourcePort, destAddress, destPort);
            outputStream.write(header);
        } else {
            throw new IOException("Unsupported version: " + version);
        }
        // Flushing sends the header to the peer before any data the caller writes next.
        outputStream.flush();
    }
    
}
