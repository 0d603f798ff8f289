/*
 * Stand-in for FTDI's D2XX driver (libftd2xx) and the relay boards behind it, with only the
 * functions that FTD2xxJ calls for this tool. Each file in the folder named by the environment
 * variable FTD2XX_BOARDS is one board: its name is the serial number, its first line the chip
 * description ("FT245R USB FIFO" or "FT232R USB UART"), its second line the relay state (the
 * FT245R's pin byte, or the FT232R's 16 relays with relay 1 the top bit), kept there between runs,
 * and an optional third line the temperature in degrees C of the sensor on a 4-relay board.
 * Without FTD2XX_BOARDS there is no board.
 * Build: gcc -shared -fPIC -o natives/linux-ARCH/libftd2xx.so stubs/ftd2xx.c
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FT_OK 0
#define FT_INVALID_HANDLE 1
#define FT_DEVICE_NOT_FOUND 2
#define FT_IO_ERROR 4
#define AIN 0x10
#define CLK 0x40

struct board
{
    char path[4096];
    char description[64];
    char temperature[64];
    unsigned state;
    unsigned char mask;
    int edges;
    unsigned char answer[2];
    int queued;
};

static struct dirent **names;
static int count;

static int is_board(const struct dirent *entry)
{
    return entry->d_name[0] != '.';
}

static int load(struct board *b, const char *serial)
{
    char line[64] = "";
    FILE *file;
    snprintf(b->path, sizeof b->path, "%s/%s", getenv("FTD2XX_BOARDS"), serial);
    file = getenv("FTD2XX_BOARDS") ? fopen(b->path, "r") : NULL;
    if(!file)
        return FT_DEVICE_NOT_FOUND;
    if(fgets(b->description, sizeof b->description, file))
        b->description[strcspn(b->description, "\r\n")] = 0;
    if(fgets(line, sizeof line, file))
        b->state = strtoul(line, NULL, 0);
    if(fgets(b->temperature, sizeof b->temperature, file))
        b->temperature[strcspn(b->temperature, "\r\n")] = 0;
    fclose(file);
    return FT_OK;
}

static int save(struct board *b)
{
    FILE *file = fopen(b->path, "w");
    if(!file)
        return FT_IO_ERROR;
    fprintf(file, "%s\n%u\n", b->description, b->state);
    if(b->temperature[0])
        fprintf(file, "%s\n", b->temperature);
    fclose(file);
    return FT_OK;
}

static int is_uart(struct board *b)
{
    return strcmp(b->description, "FT232R USB UART") == 0;
}

/* What the sensor puts on AIN at the current falling CLK edge: its acknowledge at edge 10, then
 * the register's high byte and, after the master's acknowledge, its low byte. */
static int sensor_bit(struct board *b)
{
    double half;
    int reg;
    if(!b->temperature[0])
        return 1;
    half = strtod(b->temperature, NULL) * 2;
    reg = (int)(half < 0 ? half - 0.5 : half + 0.5) * 128 & 0xFFFF;
    if(b->edges == 10)
        return 0;
    if(b->edges >= 11 && b->edges <= 18)
        return reg >> (26 - b->edges) & 1;
    if(b->edges >= 20 && b->edges <= 27)
        return reg >> (27 - b->edges) & 1;
    return 1;
}

/* A start condition (AIN falling while CLK stays high) resets the count of falling CLK edges. */
static void write_pins(struct board *b, unsigned char pins)
{
    if((b->state & CLK) && (pins & CLK) && (b->state & AIN) && !(pins & AIN))
        b->edges = 0;
    else
    if((b->state & CLK) && !(pins & CLK))
        b->edges++;
    b->state = pins;
}

static void command(struct board *b, unsigned char *text, unsigned length)
{
    int relay;
    if(length == 5 && text[0] == 'x')
        b->state = text[1] << 8 | text[2];
    else
    if(length == 5 && memcmp(text, "ask//", 5) == 0)
    {
        b->answer[0] = b->state >> 8;
        b->answer[1] = b->state & 0xFF;
        b->queued = 2;
    } else
    if(length == 4 && memcmp(text, "on//", 4) == 0)
        b->state = 0xFFFF;
    else
    if(length == 5 && memcmp(text, "off//", 5) == 0)
        b->state = 0;
    else
    if(length == 5 && (text[2] == '+' || text[2] == '-'))
    {
        relay = (text[0] - '0') * 10 + text[1] - '0';
        if(relay >= 1 && relay <= 16)
        {
            if(text[2] == '+')
                b->state |= 1u << (16 - relay);
            else
                b->state &= ~(1u << (16 - relay));
        }
    }
}

int FT_CreateDeviceInfoList(unsigned *number)
{
    while(count > 0)
        free(names[--count]);
    free(names);
    names = NULL;
    count = getenv("FTD2XX_BOARDS") ? scandir(getenv("FTD2XX_BOARDS"), &names, is_board, alphasort) : 0;
    if(count < 0)
        count = 0;
    *number = count;
    return FT_OK;
}

int FT_GetDeviceInfoDetail(unsigned index, unsigned *flags, unsigned *type, unsigned *id, unsigned *location, char *serial, char *description, void **handle)
{
    struct board b = {0};
    if(index >= (unsigned)count || load(&b, names[index]->d_name) != FT_OK)
        return FT_DEVICE_NOT_FOUND;
    *flags = 0;
    *type = 5;
    *id = 0x04036001;
    *location = index + 1;
    snprintf(serial, 16, "%s", names[index]->d_name);
    snprintf(description, 64, "%s", b.description);
    *handle = NULL;
    return FT_OK;
}

int FT_OpenEx(char *serial, unsigned flags, void **handle)
{
    struct board *b = calloc(1, sizeof *b);
    if(load(b, serial) != FT_OK)
    {
        free(b);
        return FT_DEVICE_NOT_FOUND;
    }
    *handle = b;
    return FT_OK;
}

int FT_Close(struct board *b)
{
    if(!b)
        return FT_INVALID_HANDLE;
    free(b);
    return FT_OK;
}

int FT_SetBaudRate(struct board *b, unsigned rate)
{
    return b ? FT_OK : FT_INVALID_HANDLE;
}

int FT_SetBitMode(struct board *b, unsigned char mask, unsigned char mode)
{
    if(!b)
        return FT_INVALID_HANDLE;
    b->mask = mask;
    return FT_OK;
}

int FT_SetDataCharacteristics(struct board *b, unsigned char length, unsigned char stop, unsigned char parity)
{
    return b ? FT_OK : FT_INVALID_HANDLE;
}

int FT_SetTimeouts(struct board *b, unsigned read, unsigned write)
{
    return b ? FT_OK : FT_INVALID_HANDLE;
}

int FT_Write(struct board *b, unsigned char *buffer, unsigned length, unsigned *written)
{
    unsigned i;
    if(!b)
        return FT_INVALID_HANDLE;
    if(is_uart(b))
        command(b, buffer, length);
    else
        for(i = 0; i < length; i++)
            write_pins(b, buffer[i]);
    *written = length;
    return save(b);
}

int FT_Read(struct board *b, unsigned char *buffer, unsigned length, unsigned *got)
{
    if(!b)
        return FT_INVALID_HANDLE;
    *got = 0;
    if(is_uart(b))
        while(*got < length && b->queued > 0)
            buffer[(*got)++] = b->answer[2 - b->queued--];
    else
    if(length > 0)
    {
        buffer[0] = b->state & 0xFF;
        if(!(b->mask & AIN))
            buffer[0] = (buffer[0] & ~AIN) | (sensor_bit(b) ? AIN : 0);
        *got = 1;
    }
    return FT_OK;
}
