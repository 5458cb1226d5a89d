/*
 * Holds one vehicle's data as fifteen strings and implements Parcelable, so Android can carry it
 * between screens, for example in an Intent's parcelable list. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order, because a Parcel stores values by
 * position, not by name. CREATOR is the hook the platform calls to rebuild an instance. Everything
 * else is plain getters and setters.
 */
package com.weltavan.admin.losgemelos2019;

import android.os.Parcel;
import android.os.Parcelable;

public class Vehicle implements Parcelable {

    /**
     * Any field may be null; writeString stores a null and readString gives it back as null. Speed
     * is kept as text and is shown unchanged.
     */
    private String placa, marca, modelo, date, time, speed, address, fotoconductor, icono,
            tracking_id, conductor, tipotracker, numchip, status, gps;

    /**
     * Leaves every field null; callers fill it through the setters, as the map tests do.
     */
    public Vehicle() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Adding or moving a field on one side only
     * would shift every later value into the wrong field.
     */
    protected Vehicle(Parcel in) {
        placa = in.readString();
        marca = in.readString();
        modelo = in.readString();
        date = in.readString();
        time = in.readString();
        speed = in.readString();
        address = in.readString();
        fotoconductor = in.readString();
        icono = in.readString();
        tracking_id = in.readString();
        conductor = in.readString();
        tipotracker = in.readString();
        numchip = in.readString();
        status = in.readString();
        gps = in.readString();
    }

    /**
     * flags are ignored. A new field must be written here and read in the Parcel constructor at
     * the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placa);
        dest.writeString(marca);
        dest.writeString(modelo);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(speed);
        dest.writeString(address);
        dest.writeString(fotoconductor);
        dest.writeString(icono);
        dest.writeString(tracking_id);
        dest.writeString(conductor);
        dest.writeString(tipotracker);
        dest.writeString(numchip);
        dest.writeString(status);
        dest.writeString(gps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform finds this static field by name when unparcelling, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * VehicleListAdapter hands this to Picasso as an image location; null makes it use the bundled
     * person icon instead.
     */
    public String getFotoconductor() {
        return fotoconductor;
    }

    public void setFotoconductor(String fotoconductor) {
        this.fotoconductor = fotoconductor;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public String getTracking_id() {
        return tracking_id;
    }

    public void setTracking_id(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public String getConductor() {
        return conductor;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public String getTipotracker() {
        return tipotracker;
    }

    public void setTipotracker(String tipotracker) {
        this.tipotracker = tipotracker;
    }

    public String getNumchip() {
        return numchip;
    }

    public void setNumchip(String numchip) {
        this.numchip = numchip;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }
}
