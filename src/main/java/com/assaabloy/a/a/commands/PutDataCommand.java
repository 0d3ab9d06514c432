package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.AmrObject;
import com.assaabloy.seos.objects.ContextWritable;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.util.bytes.TlvWriter;

/**
 * The APDU data is the object's tag, then the length of its data, then the data itself.
 */
class PutDataCommand extends VoidResponseCommand {

  private final AmrObject seosObject;

  /**
   * Transfers a Seos data object to the selected adf.
   *
   * @param seosObject the data object that should be stored in Seos
   */
  public PutDataCommand(AmrObject seosObject) {
    this.seosObject = seosObject;
  }

  @Override
  public ApduCommand createCommand(SelectionResult result) {    
    ApduCommand apdu = ApduCommandFactory.putDataCommand();
    
    if(seosObject instanceof ContextWritable) {
    	// A keyset encodes only once it knows its context, so this comes before its length is
    	// taken. The offset counts the tag and a one-byte length: a two-byte tag gives 4 + 1 + 3 = 8.
    	int managementDataLength = 4 + 1 + seosObject.seosTag().toBytes().length + 1;
    	((ContextWritable) seosObject).writtenTo(result.selectedAdf(), result.diversifier(), result.encryptionAlgorithm(), result.hashAlgorithm(), managementDataLength);
    }

    TlvWriter writer = new TlvWriter()
    		.write(seosObject.seosTag().toBytes())
    		.writeLength(seosObject.seosData().length);

    writer.write(seosObject.seosData());

    apdu.setData(writer.toByteArray());
    return apdu;
  }
  
  @Override
  public String toString() {
    return "Put Data {tag=" + seosObject.seosTag().toHexString() + "}";
  }
}
