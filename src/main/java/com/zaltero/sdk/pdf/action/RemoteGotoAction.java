package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.FileSpec;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

/**
 * Go-to action whose target lies in another file. It follows the same handle lifecycle as the
 * other action wrappers.
 */
public class RemoteGotoAction extends Action {
  private transient long nativePtr;
	
  protected RemoteGotoAction(long cPtr, boolean cMemoryOwn) {
	  super(ActionsJNI.RemoteGotoAction_SWIGUpcast(cPtr), cMemoryOwn);
	  nativePtr = cPtr;
  }

  protected static long getCPtr(RemoteGotoAction obj) {
	  return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected synchronized void delete() throws PDFException {
    if(nativePtr != 0) {
      // Frees the native object only when owned, clearing the flag first so it is freed at most
      // once.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ActionsJNI.delete_RemoteGotoAction(nativePtr);
      }

      nativePtr = 0;
    }

    super.delete();
  }

  /**
   * Get the destination information.
   *
   * @return				Returns the destination information of this go-to action, or null if there is none.
   */
  public Destination getDestination() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    long cPtr = ActionsJNI.RemoteGotoAction_GetDestination(nativePtr, this);
    if (cPtr == 0) {
      return null;
    }
    
    // Not owned, so deleting the returned Destination leaves the native object in place.
    return new Destination(cPtr, false);
  }

  /**
   * Set the destination information.
   *
   * @param dest          [in] The destination.
   */
  public void setDestination(Destination dest) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    // Unlike setFileSpec, dest is passed on without a null check.
    ActionsJNI.RemoteGotoAction_SetDestination(nativePtr, this, Destination.getCPtr(dest), dest);
  }

  /**
   * Get the destination name.
   *
   * @return              Returns the destination name.
   */
  public String getDestinationName() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.RemoteGotoAction_GetDestinationName(nativePtr, this);
  }
  
  /**
   * Set the destination name.
   *
   * @param dest_name			[in] The destination name.
   */
  public void setDestinationName(String dest_name) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    ActionsJNI.RemoteGotoAction_SetDestinationName(nativePtr, this, dest_name);
  }

  /**
   * Get the file specification.
   *
   * @return              Returns the file specification, or null if there is none.
   */
  public FileSpec getFileSpec() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    long cPtr = ActionsJNI.RemoteGotoAction_GetFileSpec(nativePtr, this);
    if (cPtr == 0) {
      return null;
    }
    
    // Created by reflection with ownership false, so releasing the FileSpec does not free the
    // native object.
    return (FileSpec)ReflectionHelper.createInstance(FileSpec.class, cPtr, false);
  }

  /**
   * Set the file specification.
   *
   * @param file          [in] The file specification.
   */
  public void setFileSpec(FileSpec file) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    // A null file is rejected before the reflective getCPtr lookup, which needs the object's
    // runtime class.
    if (file == null) {
      throw new PDFException(PDFError.PARAM_INVALID);
    }
    
    // The handle comes from getCPtr on the exact runtime class of file. If the lookup fails,
    // PDFException(8) is thrown.
    ActionsJNI.RemoteGotoAction_SetFileSpec(nativePtr, 
                                            this, 
                                            (Long)ReflectionHelper.invokeStatic(file.getClass(), "getCPtr", file),
		    								    							file);
  }

  /**
   * Get the open in a new window flag.
   *
   * @return              Returns the value indicating whether a new window should be created.
   */
  public int getNewWindowFlag() throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    return ActionsJNI.RemoteGotoAction_GetNewWindowFlag(nativePtr, this);
  }

  /**
   * Set the open in a new window flag.
   *
   * @param flag			[in]	The value indicating whether a new window should be opened.
   */
  public void setNewWindowFlag(int flag) throws PDFException {
    if (nativePtr == 0) {
      throw new PDFException(PDFError.HANDLER_ERROR);
    }
    
    ActionsJNI.RemoteGotoAction_SetNewWindowFlag(nativePtr, this, flag);
  }
}
