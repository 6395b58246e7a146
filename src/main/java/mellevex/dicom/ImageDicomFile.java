/*
 * Adapts shared DICOM field lookups for image objects and clears derived cache files of a SOP
 * instance. Two database names are remapped: a frame count derived from the dataset and a modality
 * read from a different name; the static helper deletes only .jpg and .cw1 files with the
 * instance's prefix.
 */
package mellevex.dicom;

import mellevex.util.FilterNames;
import mellevex.util.RepositoryHandler;

import java.io.File;

public class ImageDicomFile
    extends DicomFile
{
    protected ImageDicomFile (DicomParser parser)
    {
        super(parser);
    }

    public String getValueForDbNameOnly(String dbName)
    {
        // With Pixel Data (7FE0,0010) present, returns Number of Frames (0028,0008), defaulting to
        // "1"; without pixel data returns "0".
        if ("NOOFFRAMES".equals(dbName))
        {
            if (m_parser.getDataset().getElement(0x7FE0, 0x10) != null)
                return m_parser.getDataset().getElementValue(0x28, 0x08, "1");
            return "0";
        }
        return super.getValueForDbNameOnly(dbName);
    }

    public String getValueForDbName(String dbName)
    {
        if ("MODALITY".equals(dbName))
            return super.getValueForDbName("OMODALITY");
        return super.getValueForDbName(dbName);
    }


    void clearCacheAndProcessed(String cpath, String sopiuid)
    {
        clearCacheAndProcessedDirs(cpath, sopiuid);
    }

    public static void clearCacheAndProcessedDirs(String cpath, String sopiuid)
    {
        File dir = new File(RepositoryHandler.createDirectory(
            RepositoryHandler.CACHE, cpath, false));

        File fm = new File(dir, sopiuid + "_1.raw");
        
        // Nothing is deleted unless <uid>_1.raw exists in the cache directory.
        if (!fm.exists())
            return;
            
        FilterNames filter = new FilterNames(sopiuid + "_", 1);
        File [] filesToRemove = dir.listFiles(filter);
        
        if (filesToRemove == null)
        {
            return;
        }
        
        for (int i = 0; i < filesToRemove.length; i++)
        {
            String name = filesToRemove[i].getName();
            if (name.endsWith(".jpg") || name.endsWith(".cw1"))
                filesToRemove[i].delete();
        }
    }
}
