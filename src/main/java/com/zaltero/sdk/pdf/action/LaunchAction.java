package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.FileSpec;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

/**
 * The Launch action launches an application, usually to open a document.
 */
public class LaunchAction extends Action {
  /**
   * Becomes 0 after delete(). Every accessor below checks it and throws PDFException(4) instead of
   * making a native call.
   */
  private transient long nativePtr;
	
  protected LaunchAction(long cPtr, boolean cMemoryOwn) {
	  // The upcast pointer goes to the superclass, and the original pointer is kept for the
	  // launch-specific native calls.
	  super(ActionsJNI.LaunchAction_SWIGUpcast(cPtr), cMemoryOwn);
	  nativePtr = cPtr;
  }

  protected static long getCPtr(LaunchAction obj) {
	  return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected synchronized void delete() throws PDFException {
    if(nativePtr != 0) {
      // The native object is freed only if owned. The flag is cleared before freeing so a repeated
      // delete() cannot free it twice.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ActionsJNI.delete_LaunchAction(nativePtr);
      }

      nativePtr = 0;
    }

    super.delete();
  }

  /**
   * Get the file to be launched.
   *
   * @return              Returns the file to be launched, or null if there is none.
   */
  public FileSpec getFileSpec() throws PDFException {
    if (nativePtr == 0) {
		  throw new PDFException(PDFError.HANDLER_ERROR);
    }
		    
    long cPtr = ActionsJNI.LaunchAction_GetFileSpec(nativePtr, this);
    if (cPtr == 0) {
      return null;
    }
    
    // Built through FileSpec's (long, boolean) constructor by reflection, with false, so the
    // returned FileSpec never frees the native object.
    return (FileSpec)ReflectionHelper.createInstance(FileSpec.class, cPtr, false);
  }

  /**
   * Set the file to be launched.
   *
   * @param file          [in] The file to be launched.
   */
  public void setFileSpec(FileSpec file) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    if (file == null) {
      throw new PDFException(PDFError.PARAM_INVALID);
    }
    
    // The handle comes from a getCPtr declared on file's exact runtime class. If none is found,
    // invokeStatic throws PDFException(8). The file object is passed along with its handle.
    ActionsJNI.LaunchAction_SetFileSpec(nativePtr, 
                                        this, 
                                        (Long)ReflectionHelper.invokeStatic(file.getClass(), "getCPtr", file),
		    								                file);
  }

  /**
   * Get the launched file open in a new window flag.
   *
   * @return              Returns the value indicating whether a new window should be created.
   */
  public int getNewWindowFlag() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.LaunchAction_GetNewWindowFlag(nativePtr, this);
  }

  /**
   * Set the launched file open in a new window flag.
   *
   * @param flag			[in]	The value indicating whether a new window should be opened.
   */
  public void setNewWindowFlag(int flag) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    ActionsJNI.LaunchAction_SetNewWindowFlag(nativePtr, this, flag);
  }

  /**
   * Get the file name to be launched.
   *
   * @return              Returns the file name to be launched.
   */
  public String getWinFileName() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.LaunchAction_GetWinFileName(nativePtr, this);
  }

  /**
   * Get the directory of the file to be launched.
   *
   * @return              Returns the directory of the file to be launched.
   */
  public String getWinDefaultDirectory() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.LaunchAction_GetWinDefaultDirectory(nativePtr, this);
  }

  /**
   * Get the operation to be performed.
   *
   * @return              Returns the operation to be performed.
   */
  public String getWinAppOperation() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.LaunchAction_GetWinAppOperation(nativePtr, this);
  }

  /**
   * Get the parameters to be passed to the application.
   *
   * @return              Returns the parameters to be passed to the application.
   */
  public String getWinAppParameter() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.LaunchAction_GetWinAppParameter(nativePtr, this);
  }

  /**
   * Set the necessary information for launching the Windows document.
   *
   * @param fileName               [in] The name to be launched.
   * @param defaultDir             [in] The directory of the file to be launched.
   * @param operation              [in] The operation to be performed.
   * @param parameter              [in] The parameters to be passed to the application.
   */
  public void setWinLaunchParameter(String fileName, String defaultDir, String operation, String parameter) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    // None of the four strings is checked here, unlike setFileSpec. They go to the native call as
    // given.
    ActionsJNI.LaunchAction_SetWinLaunchParameter(nativePtr, this, fileName, defaultDir, operation, parameter);
  }
}
