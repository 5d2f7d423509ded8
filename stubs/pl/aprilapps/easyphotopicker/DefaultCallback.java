// Stand-in for EasyImage's DefaultCallback (pl.aprilapps.easyphotopicker): EasyImage's callbacks
// with empty error and cancel handlers; onImagesPicked is left to the app.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
