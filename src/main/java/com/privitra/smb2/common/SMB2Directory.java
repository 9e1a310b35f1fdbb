/*
 * Works on a directory of a share through its inherited share, path and handle. It lists entries,
 * reports volume size figures and guards attribute changes. Each public operation opens the
 * directory with the access it needs and sends one SMB2 request over the share. It reads the reply
 * and closes the handle again, so no handle outlives a call. open turns failed create replies into
 * exceptions and stores the returned handle in fileId, which every later request and
 * closeWithFileId depend on.
 */
package com.privitra.smb2.common;

import com.privitra.EndianBuffer;
import com.privitra.SMB2CreateResponse;
import com.privitra.SMB2Packet;
import com.privitra.SMB2QueryDirectoryRequest;
import com.privitra.SMB2QueryDirectoryResponse;
import com.privitra.SMB2QueryInfoRequest;
import com.privitra.SMB2QueryInfoResponse;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.FileSystemInformationClass;
import com.privitra.smb2.file.filesystemInfo.FileFsFullSizeInformation;
import com.privitra.smb2.file.information.FileIdBothDirectoryInformation;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SMB2Directory extends SMB2DiskEntry {

    public SMB2Directory(SMB2Share share, String fileName) {
        super(share, fileName);
    }

    @Override
    protected void open(EnumSet<AccessMask> accessMaskSet) throws IOException, SMBException {
        // The directory create option and attribute with FILE_OPEN only open an existing
        // directory; nothing is created.
        SMB2Packet response = share.createFileAndReceiveResponse(
                fileName,
                accessMaskSet,
                EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                SMB2CreateDisposition.FILE_OPEN);
        long status = response.getHeader().status;
        if(response.isError()){
        	// This status is reported as an SMBException saying the name is a directory.
        	if(NtStatus.STATUS_FILE_IS_A_DIRECTORY.getLongValue()==status){
        		throw new SMBException(fileName + " is a directory.");
        	}
        	// A missing directory surfaces as NoSuchFileException, other failures as SMBException carrying
        	// the raw status.
        	if(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getLongValue()==status){
        		throw new NoSuchFileException(fileName);
        	}
        	throw new SMBException("Open file " + fileName + " failed with retured status " + status);
        	
        }else{
        	SMB2CreateResponse success = (SMB2CreateResponse)response;
        	 // The handle from the create response is kept in the inherited fileId for the query
        	 // and close that follow.
        	 fileId = success.a_6;
        }
    }

    /**
     * List a directory. The pattern filters the entries of the enumeration;
     * null means "*".
     *
     * @param pattern
     */
    public List<FileIdBothDirectoryInformation> list(String pattern)
            throws IllegalArgumentException, IOException, SMBException {
        // A null pattern becomes "*", matching every entry.
        pattern = pattern == null ? "*" : pattern;
        // Open
        open(EnumSet.of(AccessMask.FILE_LIST_DIRECTORY));
        List<FileIdBothDirectoryInformation> infoList = new ArrayList<FileIdBothDirectoryInformation>();
        // Query
        FileInformationClass infoClass = FileInformationClass.FileIdBothDirectoryInformation;
        // Restart-scans makes the server enumerate from the start. A single query is sent with the
        // share's max transact size as its output limit, so only the entries in that one response
        // are returned.
        EnumSet<SMB2QueryDirectoryFlags> flags = EnumSet.of(SMB2QueryDirectoryFlags.SMB2_RESTART_SCANS);
        SMB2QueryDirectoryRequest queryRequest = new SMB2QueryDirectoryRequest(
                share.getDialect(), share.getSessionId(),
                share.getShareId(), fileId, infoClass, flags, pattern, share.getMaxTransactSize());
        share.send(queryRequest);
        // Ans
        SMB2Packet response = share.read();
        long status = response.getStatus();
        // The handle is closed before throwing, so a failed query leaves nothing open on the
        // server.
        if (response.isError()) {
            share.closeWithFileId(fileId);
            throw new SMBException("QueryDirectory response state is error: " + status);
        }
        SMB2QueryDirectoryResponse queryResponse = (SMB2QueryDirectoryResponse) response;
        // Entries are chained by next offsets measured from the start of each entry; runner holds
        // the absolute start of the current entry in the payload.
        EndianBuffer answer = new EndianBuffer(queryResponse.a_2);
        int runner = 0;
        FileIdBothDirectoryInformation information = FileIdBothDirectoryInformation.parseFileIdBothDirectoryInformation(answer);

        // "." and ".." are dropped here and in the loop, so only real children are returned.
        if (!information.getFileName().equals(".") && !information.getFileName().equals("..")) {
            infoList.add(information);
        }
        // Iterate the info list to find all
        while (information.getNextOffset() != 0) {
            long nextOffset = information.getNextOffset();
            // Offsets that are negative or land at or beyond the payload end are rejected, e.g. in
            // a 200-byte payload a first next offset of 104 moves runner to 104, but a following
            // offset of 96 gives 200 and throws after closing the handle.
            if (nextOffset < 0 || runner + nextOffset >= queryResponse.a_2.length) {
                share.closeWithFileId(fileId);
                throw new SMBException("QueryDirectory response has an invalid next entry offset: " + nextOffset);
            }
            runner += nextOffset;
            answer.readPosition = runner;
            information = FileIdBothDirectoryInformation.parseFileIdBothDirectoryInformation(answer);
            if (!information.getFileName().equals(".") && !information.getFileName().equals("..")) {
                infoList.add(information);
            }
        }
        // Close the directory
        share.closeWithFileId(fileId);
        return infoList;
    }

    /**
     * Get the size information of a file system volume.
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws SMBException
     */
    public FileFsFullSizeInformation getFullSizeInfo()
            throws IllegalArgumentException, IOException, SMBException {
        // Opened with directory listing and attribute read access before the file system query.
        EnumSet<AccessMask> accessMaskSet = EnumSet.of(AccessMask.FILE_LIST_DIRECTORY, AccessMask.FILE_READ_ATTRIBUTES);
        // Both directory listing and attribute reading access are requested before the file system
        // query.
        open(accessMaskSet);
        SMB2QueryInfoType infoType = SMB2QueryInfoType.SMB2_0_INFO_FILESYSTEM;
        SMB2QueryInfoRequest queryRequest = new SMB2QueryInfoRequest(
                share.getDialect(),
                share.getSessionId(),
                share.getShareId(),
                fileId,
                infoType,
                null,
                FileSystemInformationClass.FileFsFullSizeInformation);
        share.send(queryRequest);
        SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) share.read();
        // The response payload is parsed straight into the full-size figures.
        FileFsFullSizeInformation sizeInfo = FileFsFullSizeInformation.parseFileFsFullSizeInformation(new EndianBuffer(response.a_2));
        // The handle is closed only after parsing, once the figures are already in memory.
        share.closeWithFileId(fileId);
        return sizeInfo;
    }

    /**
     * Get actual free space.
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws SMBException
     */
    public long getFreeSpace() throws IllegalArgumentException, IOException, SMBException {
        // Each call performs its own open, query and close, so getFreeSpace and getTotalSpace each
        // send a full round of requests.
        return getFullSizeInfo().getActualFreeSpace();
    }

    /**
     * Get total volume size.
     *
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws SMBException
     */
    public long getTotalSpace() throws IllegalArgumentException, IOException, SMBException {
        return getFullSizeInfo().getTotalSpace();
    }

    @Override
    public void setAttribute(String attribute, Object value) throws IOException, SMBException {
        // The name is passed through validateAttributes, and a result equal to "size" in any case
        // is refused; other attributes go to the parent.
        if ("size".equalsIgnoreCase(validateAttributes(attribute))) {
            throw new UnsupportedOperationException("Not allow to set size to a directory.");
        }
        super.setAttribute(attribute, value);
    }

    @Override
    public String toString() {
        // Shows the handle and the path given at construction.
        return String.format("Directory{fileId=%s, fullPath='%s'}", fileId, fileName);
    }

}
