package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
    }
}
