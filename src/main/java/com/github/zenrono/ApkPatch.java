/*
 * Rebuilds a newer app build from local base archives and binary patch files, unpacks it into the
 * app's files directory and points the native Boostrap loader at it. patchAndUse drives the flow:
 * base zips are copied from the APK's assets into files/Zip, the native patch writes a new zip,
 * unZipFile extracts it, then Boostrap.useDataDir switches to the extracted folder. The static
 * context must be set before any method that uses it. deleteDirectory, deleteFile and
 * resolveEntryFile serve cleanup and bounded extraction.
 */
package com.github.zenrono;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.ToolHelper;

import io.github.noodle1983.Boostrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkPatch {
    /**
     * Shared by test and patchAndUse; while it is null both fail with an exception, which each
     * catches and logs.
     */
    public static Context context;
    static {
        // Runs once, when the class is first used, and binds the native patch method; if the
        // library cannot be loaded, class initialization fails.
        System.loadLibrary("apkpatch");
    }
    /**
     * Copies this build's assets zip and one fixed patch file into files/Zip, then patches between
     * the two fixed version names; the result code is only logged.
     */
    public static void test(){
        try {
            Log.i("test###","1test ");
            String zipBaseName="assets_bin_Data_"+ ToolHelper.getVersionName(context)+".zip";
            copyAssetsFile2Phone(context,zipBaseName);
            copyAssetsFile2Phone(context,"assets_bin_Data_2.0.05_2.0.06.pat");
            Log.i("test###","2test ");
            String zipName=context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip"+"/"+zipBaseName;
            String patchFile=
                    context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip"+"/"+"assets_bin_Data"+"_"+ "2.0.05"+"_"+"2.0.06"+".pat";
            String outZipFile = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Zip"+"/"+"assets_bin_Data"+"_"+"2.0.06"+".zip";
            String tempPath = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Temp";
            Log.i("test###",zipName);
            Log.i("test###",patchFile);
            // 100*1024*1024 passes 104857600 as inputDiffIndexSize, with 3 as the thread count;
            // patchAndUse passes the same values.
            int outCode = patch(
                zipName,
                patchFile, 
                outZipFile, 
                100*1024*1024, 
                tempPath, 
                3);
            Log.i("test###","test "+outCode);
        }catch (Exception e){
            Log.e("test###",e.toString());
        }
        
    }

    //测试应用服务器上的补丁包
    public static int patchAndUse(String patchFilePath,String assetsPatchFilePath,String clientAPPVersion,String serverAPPVersion){
        // An exception caught below returns -1, also after a patch has completed.
        int outCode=-1;
        try {
            
            //拷贝数据
            Log.i("test###","test "+ToolHelper.getVersionName(context));
            Log.i("test###","test1 "+serverAPPVersion);
            // Example: if getAbi returned "arm64-v8a" and serverAPPVersion is "2.0.06", the base
            // names are arm64-v8a_2.0.06.zip and assets_bin_Data_2.0.06.zip.
            String zipBaseName=ToolHelper.getAbi()+"_"+serverAPPVersion+".zip";
            String zipBaseAssetsName="assets_bin_Data_"+serverAPPVersion+".zip";
            // Base zips are copied from assets only when the installed version equals the server
            // version; otherwise files left in files/Zip by an earlier run must already be there,
            // or the patch step has no base to read.
            if(ToolHelper.getVersionName(context).equals(serverAPPVersion)){
                Log.i("test###","test2 "+serverAPPVersion);
                copyAssetsFile2Phone(context,zipBaseName);
                copyAssetsFile2Phone(context,zipBaseAssetsName);
            }
            //运行补丁包逻辑
            String zipName=context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip"+"/"+zipBaseName;
            String outZipFile = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Zip"+"/"+ToolHelper.getAbi()+"_"+clientAPPVersion+".zip";

            String tempPath = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Temp";
            // The rebuilt files go to files/<clientAPPVersion>, the same folder later handed to
            // Boostrap.useDataDir.
            String outPath = context.getApplicationContext().getFilesDir().getPath() +File.separator+ clientAPPVersion;
            outCode = patch(
                    zipName,
                    patchFilePath,
                    outZipFile,
                    100*1024*1024,
                    tempPath,
                    3);
            // Any nonzero code from the native patch ends the run with -1 before anything is
            // extracted.
            if(outCode != 0){
                Log.e("patch outCode",patchFilePath+"patch error"+outCode);
                return  -1;
            }else {
                unZipFile(outZipFile, outPath,false);
            }
            // Second pass, same pattern for the assets archive: it shares the Temp folder with the
            // first pass and extracts into the assets_bin_Data subfolder of the same version
            // folder.
            String assetsZipName=context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip"+"/"+zipBaseAssetsName;
            String assetsOutZipFile = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Zip"+"/"+"assets_bin_Data_"+clientAPPVersion+".zip";
            String assetsTempPath = context.getApplicationContext().getFilesDir().getPath() +File.separator+"Temp";
            String assetsOutPath = context.getApplicationContext().getFilesDir().getPath() +File.separator+ clientAPPVersion+"/assets_bin_Data";
            outCode = patch(
                    assetsZipName,
                    assetsPatchFilePath,
                    assetsOutZipFile,
                    100*1024*1024,
                    assetsTempPath,
                    3);
            if(outCode != 0){
                Log.e("patch outCode","patch assets_bin_Data error"+outCode);
                return  -1;
            }else {
                unZipFile(assetsOutZipFile, assetsOutPath,false);
            }
            // Reached only after both archives are extracted; a null or empty message counts as
            // success, and only then is the external il2cpp folder removed.
            String errorMsg = Boostrap.useDataDir( context.getApplicationContext().getFilesDir().getPath()+File.separator+clientAPPVersion,android.os.Process.myPid());
            if(errorMsg != null && !errorMsg.isEmpty()){
                Log.e("Boostrap",errorMsg);
                return  -1;
            }else {
                deleteDirectory( context.getApplicationContext().getExternalFilesDir("il2cpp").getPath());
            }
        }catch (Exception e){
            Log.e("ApkPatch",e.toString());
            return  -1;
        }
        return  outCode;
    }

    /**
     * Implemented in the apkpatch library; the Java callers treat 0 as success and any other value
     * as failure.
     */
    public native static int patch(String sOldFilePath, String patchFilePath, String sNewFileSavePath, long inputDiffIndexSize, String tempCacheFolder, int threadNum);


    //拷贝assets内文件
    public static void copyAssetsFile2Phone(Context context, String fileName) {
        // A missing asset throws IOException here, before anything is created. The exception is
        // printed and not rethrown; a copy that fails partway is deleted, so no later run keeps it.
        File file = new File(context.getApplicationContext().getFilesDir().getPath() + File.separator + "Zip" + "/" +  fileName);
        FileOutputStream fos = null;
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            // An existing non-empty copy is kept as is, without comparing it to the asset, so a
            // changed asset with the same name is not copied again.
            if (file.exists() && file.length() > 0) { inputStream.close(); return; }
            File zipDir = new File(context.getApplicationContext().getFilesDir().getPath() + File.separator + "Zip" );
            if (!zipDir.exists()) { zipDir.mkdir(); }
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            inputStream.close();
            fos.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            if (fos != null) { file.delete(); }
        }
    }
    //递归删除目录及其中内容
    public static boolean deleteDirectory(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File directory = new File(path);
        // Returns false for a missing path or a regular file, so callers cannot tell that case
        // from a failed delete.
        if (!directory.exists() || !directory.isDirectory()) {
            return false;
        }
        // Children are removed depth first; the first failure stops the loop and returns false,
        // leaving the remaining children and the directory in place.
        boolean flag = true;
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {// 删除子文件
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {// 删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        // 删除当前目录
        if (directory.delete()) {
            return true;
        } else {
            return false;
        }
    }
    //删除文件
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Directories and missing paths give false without deleting anything.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    //解析zip条目在目标目录下的文件
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        // Both paths are canonical, so .. segments and symlinks are resolved before comparing.
        // Example with base /data/x: entry a/b gives /data/x/a/b and passes; ../y gives /data/y
        // and throws; adding the separator keeps a sibling such as /data/xy from passing the
        // prefix test.
        String basePath = new File(baseDir).getCanonicalPath();
        File target = new File(baseDir + "/" + entryName);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    //解压zip文件
    public static void unZipFile(String path, String toPath, boolean isDelete) throws Exception {
        // Extracts every entry under toPath through resolveEntryFile; an entry that resolves
        // outside it throws, ending extraction with the files already written left in place.
        ZipFile zipFile = new ZipFile(path);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();//列举zip文件列表
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String zipEntryName = entry.getName();
            // Directory entries met before the first file entry are created under toPath as
            // passed, since the .zip trim below has not happened yet.
            if (entry.isDirectory()) {
                File file = resolveEntryFile(toPath, zipEntryName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                //如果是文件，就先创建一个文件，然后用io流把内容copy过去
                // A trailing ".zip" is trimmed, e.g. "/a/out.zip" becomes "/a/out". Because toPath
                // itself is changed, every later entry, including directory entries, uses the
                // trimmed path.
                if (toPath.endsWith(".zip")) {
                    toPath = toPath.substring(0, toPath.lastIndexOf(".zip"));
                }
                // The entry's parent folders are created here, also when the zip has no directory
                // entries for them.
                File entryFile = resolveEntryFile(toPath, zipEntryName);
                File file = entryFile.getParentFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                //保存路径文件
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
                //读取压缩文件
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                int count;
                byte data[] = new byte[1024];
                while ((count = bis.read(data)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.close();
                bis.close();
            }
        }
        zipFile.close();
        // Only a source whose name ends in .zip is deleted, and only after every entry was
        // extracted.
        if (isDelete) {
            File zipToDelete = new File(path);
            if (zipToDelete.exists()) {
                if (zipToDelete.getName().endsWith(".zip")) {
                    zipToDelete.delete();
                }
            }
        }


    }
}
